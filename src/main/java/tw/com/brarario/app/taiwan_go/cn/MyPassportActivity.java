/*
 * Passport screen with two template buttons. onCreate reads an optional "from" extra as the title,
 * then buildViews raises the control bar by a density-scaled bottom margin and wires both buttons
 * to one click listener. Each button opens EditMyPassportActivity, passing that template's name
 * string as "from". updateViews is empty, and the pause and resume flag only decides whether it is
 * called.
 */
package tw.com.brarario.app.taiwan_go.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.brarario.app.utils.LayoutHelper;
import tw.com.brarario.app.utils.StringUtils;

public class MyPassportActivity extends android.app.Activity{

    private final static String TAG = MyPassportActivity.class.getSimpleName();
    
    /**
     * Base margin before scaling. It goes through LayoutHelper.getScaledSize and is then
     * multiplied by screen density. If getScaledSize returned 14 unchanged on a 2.0 density
     * screen, the margin would be 28 pixels.
     */
    private final static int BOTTOM_MARGIN = 14;
    
    private ImageButton mShowTemplate1Btn;
    private ImageButton mShowTemplate2Btn;
    
    private String mFrom;
    
    private LinearLayout mControlBar;
    
    private Activity mCtx = this;
    private boolean mPause = false;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_passport);
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("from"))
                mFrom = bundle.getString("from");
        }
        
        buildViews();
        updateViews();
    }
    
    private void buildViews() {
        View titleBar = LayoutHelper.getInnerTitleBar(mCtx, true, false, true);
        TextView title = (TextView) titleBar.findViewById(R.id.title);
        
        mControlBar = (LinearLayout) findViewById(R.id.my_passport_control_bar);
        
        // The cast assumes the control bar's parent is a RelativeLayout. The params object is
        // changed in place.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mControlBar
                .getLayoutParams();

        final float scale = mCtx.getResources().getDisplayMetrics().density;
        layoutParams.bottomMargin = (int) (LayoutHelper.getScaledSize(mCtx,
                BOTTOM_MARGIN) * scale);
        
        mShowTemplate1Btn = (ImageButton) findViewById(R.id.showTemplate1Btn);
        mShowTemplate2Btn = (ImageButton) findViewById(R.id.showTemplate2Btn);
        mShowTemplate1Btn.setOnClickListener(mOnClickListener);
        mShowTemplate2Btn.setOnClickListener(mOnClickListener);
        
        if (!StringUtils.isEmpty(mFrom))
            title.setText(mFrom);
    }

    /**
     * Called from onCreate and after each pause, but does nothing.
     */
    private void updateViews() {
    }

    @Override
    protected void onPause() {
        // Here the flag is set before super.onPause, and onResume reads it before super.onResume.
        mPause = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mPause) {
            mPause = false;

            updateViews();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            // Both buttons open the same editor. They differ only in the template1 or template2
            // string sent as "from".
            switch (view.getId()) {
                case R.id.showTemplate1Btn:
                    Intent intent = new Intent();
                    intent.putExtra("from", getString(R.string.template1));
                    intent.setClass(mCtx, EditMyPassportActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                    break;
                case R.id.showTemplate2Btn:
                    // This reuses the intent variable declared in the first case, which is in
                    // scope for the whole switch.
                    intent = new Intent();
                    intent.putExtra("from", getString(R.string.template2));
                    intent.setClass(mCtx, EditMyPassportActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade, R.anim.hold);
                    break;
            }
        }
    };
    
}
