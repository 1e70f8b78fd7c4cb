/*
 * Builds the app's share pickers and carries the chosen share to Facebook, Sina Weibo or another
 * installed app. The show* methods open a list; when a SenderAdapter entry's activity class name
 * is in SenderAdapter.FILTER_SET, the text (and any image bytes) goes to shareToFacebook, and any
 * other entry is handed back to SenderAdapter.onItemClicked. Each platform method checks its
 * session first. Without a session it starts authorization and calls itself again from the
 * completion listener. With one, it runs the network work on a new thread that prepares its own
 * Looper.
 */
package tw.com.brarario.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Album;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONObject;

import tw.com.brarario.app.Prefs;
import tw.com.brarario.app.taiwan_go.cn.R;
import tw.com.brarario.app.taiwan_go.cn.SenderAdapter;

public class ShareHelper {
	private static final String TAG = "ShareHelper";
	
	/**
	 * Opens the app chooser under the share_platform title. A Facebook pick posts subject and body
	 * as a feed link, and any other pick receives the same subject and body.
	 */
	public static void showShareDialog(final Activity context, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body) {
		shareTo(context, R.string.share_platform,
				senderAdapter,
				facebook,
				subject,
				body);
	}
	
	/**
	 * Same chooser, but a Facebook pick uploads image as an album photo; other apps still receive
	 * only subject and body, not the image.
	 */
	public static void showPhotoShareDialog(final Activity context, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body,
			final byte[] image) {
		shareTo(context, R.string.share_platform,
				senderAdapter,
				facebook,
				subject,
				body,
				image);
	}
	
	/**
	 * Lets Facebook and the other apps get different text: a Facebook pick posts body, while any
	 * other pick is sent body2 instead.
	 */
	public static void showShareDialog2(final Activity context, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body,
			final String body2) {
		shareTo2(context, R.string.share_platform,
				senderAdapter,
				facebook,
				subject,
				body,
				body2);
	}
	
	/**
	 * Asks yes or no first. Only yes opens the chooser; no cancels the dialog and nothing is
	 * shared.
	 */
	public static void showPromptShareDialog(final Activity context, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body) {
		new AlertDialog.Builder(context)  
		.setMessage(R.string.share_to_social_networks)  
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				shareTo(context, R.string.share_platform,
						senderAdapter,
						facebook,
						subject,
						body);
			}
		})  
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				dialog.cancel();
			}  
		}).show();
	}

	/**
	 * Offers a fixed two-entry list instead of the app adapter. Facebook gets the raw image bytes,
	 * while Weibo gets the bitmap, which shareToWeibo writes to a file before uploading.
	 */
	public static void showPhotoShareDialog(final Activity ctx,
			final Facebook facebook,
			final Weibo weibo,
			final String subject,
			final String body, 
			final byte[] image,
			final Bitmap bitmap) {
		// The Weibo label comes from resources, so the click handler compares against the same
		// getString result rather than fixed text.
		final CharSequence[] supports = {"Facebook", ctx.getString(R.string.sina_weibo)};
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(R.string.share_to_social_networks)
	    .setCancelable(true)
	    .setSingleChoiceItems(supports, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // The choice is matched by label text, so a change to either label must be
	            // mirrored in these comparisons.
	            if (supports[which].equals("Facebook")) {
	            	shareToFacebook(ctx, facebook,
							subject,
							body,
							image);
	            } else if (supports[which].equals(ctx.getString(R.string.sina_weibo))) {
	            	shareToWeibo(ctx, weibo, 
	            			subject, 
	            			body, 
	            			bitmap);
	            }
	        }
	    }).show();
	}
	
	/**
	 * title is a string resource id. Checked item -1 leaves nothing preselected, so a single tap
	 * both closes the dialog and starts the share.
	 */
	public static void shareTo(final Activity ctx, int title, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(title)
	    .setCancelable(true)
	    .setSingleChoiceItems(senderAdapter, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            // The adapter's items are ResolveInfo entries. The activity class name, not the
	            // shown label, decides whether the Facebook path is taken.
	            ResolveInfo info = (ResolveInfo)senderAdapter.getItem(which);
	            if (SenderAdapter.FILTER_SET.contains(info.activityInfo.name)) {
	            	shareToFacebook(ctx, facebook,
							subject,
							body);
	            } else {
	            	// Non-Facebook targets are left to the adapter, which gets the tapped position
	            	// along with subject and body.
	            	senderAdapter.onItemClicked(which, 
							subject,
							body);
	            }
	        }
	    }).show();
	}
	
	/**
	 * Overload that carries image bytes to the Facebook photo path; the else branch is the same as
	 * in the five-argument shareTo.
	 */
	public static void shareTo(final Activity ctx, int title, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body,
			final byte[] image) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(title)
	    .setCancelable(true)
	    .setSingleChoiceItems(senderAdapter, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            ResolveInfo info = (ResolveInfo)senderAdapter.getItem(which);
	            if (SenderAdapter.FILTER_SET.contains(info.activityInfo.name)) {
	            	shareToFacebook(ctx, facebook,
							subject,
							body,
							image);
	            } else {
	            	senderAdapter.onItemClicked(which, 
							subject,
							body);
	            }
	        }
	    }).show();
	}
	
	public static void shareTo2(final Activity ctx, int title, 
			final SenderAdapter senderAdapter,
			final Facebook facebook,
			final String subject,
			final String body,
			final String body2) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setTitle(title)
	    .setCancelable(true)
	    .setSingleChoiceItems(senderAdapter, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	            ResolveInfo info = (ResolveInfo)senderAdapter.getItem(which);
	            if (SenderAdapter.FILTER_SET.contains(info.activityInfo.name)) {
	            	shareToFacebook(ctx, facebook,
							subject,
							body);
	            } else {
	            	// body2 replaces body only on this path; the Facebook branch above still posts
	            	// body.
	            	senderAdapter.onItemClicked(which, 
							subject,
							body2);
	            }
	        }
	    }).show();
	}
	
	/**
	 * Posts a feed entry that links to the market URL and uses the logo URL as its picture.
	 * Authorization asks for publish_stream and read_stream.
	 */
	public static void shareToFacebook(final Activity ctx,
			final Facebook facebook,
			final String subject,
			final String body) {
		// With no valid session, control goes to authorization, and the completion listener
		// re-enters this method, which takes the else branch once the session is valid.
		if (!facebook.isSessionValid()) {
			FbAuthorizeListener fbListener = new FbAuthorizeListener(ctx);
			fbListener.setOnCompletedListener(new FbAuthorizeListener.OnCompletedListener() {
				public void onCompleted(Bundle values) {
					shareToFacebook(ctx, 
							facebook,
							subject,
							body);
				}
			});
			facebook.authorize(ctx, new String[] {"publish_stream", "read_stream"}, 
					fbListener);
		} else {
			new Thread(new Runnable() {
				public void run() {
					// Looper.prepare lets the SDK dialog create Handlers on this worker thread.
					// Looper.loop then keeps the thread running to process messages posted to it,
					// until FbPostDialogListener quits the looper when the dialog ends.
					Looper.prepare();
					Bundle param = new Bundle();
					param.putString("link", ctx.getString(R.string.MARKET_URL));
					// subject becomes the feed entry's title (name) and body its description.
					param.putString("name", subject);
					param.putString("description", body);
					param.putString("picture", ctx.getString(R.string.TAIWAN_GO_LOGO_URL));
					Log.d(TAG, "param: " + param);
					facebook.dialog(ctx, "feed", param,
							new FbPostDialogListener(ctx));
					Log.d(TAG, "shared to facebook");
					Looper.loop();
				}
			}).start();
		}
	}
	
	/**
	 * Uploads image into an album named Map4Fun Photos, found by case-insensitive name or created
	 * on first use, so repeated shares land in one album. Authorization adds user_photos to the
	 * two feed permissions.
	 */
	public static void shareToFacebook(final Activity ctx,
			final Facebook facebook,
			final String subject,
			final String body,
			final byte[] image) {
		if (!facebook.isSessionValid()) {
			FbAuthorizeListener fbListener = new FbAuthorizeListener(ctx);
			fbListener.setOnCompletedListener(new FbAuthorizeListener.OnCompletedListener() {
				public void onCompleted(Bundle values) {
					shareToFacebook(ctx, 
							facebook,
							subject,
							body,
							image);
				}
			});
			facebook.authorize(ctx, new String[] {"publish_stream", "read_stream", "user_photos"}, 
					fbListener);
		} else {
			// Album lookup, album creation and the upload are blocking requests, run one after
			// another on this worker thread.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					// albumId stays null unless the listing or the create call yields an id; a
					// null id ends the share with the share_failed toast.
					boolean hasAlbum = false;
					String albumId = null;
				    try {
					    try {
					    	// check if albumId exists
					        String albumsResponse = facebook.request("me/albums");
					        JSONObject result = Util.parseJson(albumsResponse);
					        List<Album> albums = Album.parseAlbumsFromJson(result);
					        for (Album album : albums) {
					            // The first case-insensitive match wins, so if several albums
					            // share this name, the earliest one listed is used.
					            if (album.getName().equalsIgnoreCase("Map4Fun Photos")) {
					            	hasAlbum = true;
					            	albumId = album.getId();
					            	break;
					            }
					        }
					    } catch (FacebookError e) {
					        e.printStackTrace();
					        // A failed listing is not "no album": the share fails instead of
					        // creating a second album.
					        throw e;
					    }
						
					    if (!hasAlbum) {
					    	try {
						    	// no albumId, create a new one
						    	Bundle params = new Bundle();
						        params.putString("name", "Map4Fun Photos");
						        params.putString("message", "");
						        // A POST to me/albums creates the album; its message is left
						        // empty.
						        String albumResponse = facebook.request("me/albums", params, "POST");
						        JSONObject result = Util.parseJson(albumResponse);
						        Album album = Album.parseAlbumFromJson(result);
						        // A response that parses to no album leaves albumId null.
						        if (album != null) {
						            albumId = album.getId();
						        }
					        } catch (FacebookError e) {
						        // A create failure is only printed; albumId stays null and the
						        // branch below reports share_failed.
						        e.printStackTrace();
						    }
					    }
					    
						if (albumId != null) {
							Bundle params = new Bundle(); 
				            // The caption joins subject and body with one space; for example,
				            // subject "Taipei" and body "101" give "Taipei 101".
				            params.putString("message", subject + " " + body);
				            params.putByteArray("picture", image);
				            // The bytes are posted to the album's photos edge, so the photo lands
				            // in the found or created album.
				            facebook.request(albumId + "/photos", params, "POST");
				            // Success is reported once the upload request returns without
				            // throwing; the response text is not inspected.
				            Toast.makeText(ctx,
				            		R.string.shared_to_facebook,
									Toast.LENGTH_SHORT).show();
				            Log.d(TAG, ctx.getString(R.string.shared_to_facebook));
						} else {
							Toast.makeText(ctx,
				            		R.string.share_failed,
									Toast.LENGTH_SHORT).show();
				            Log.d(TAG, ctx.getString(R.string.share_failed));
						}
			        } catch (FileNotFoundException e) {
			            e.printStackTrace();
			            Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show();
					}
					// The work above is done, so the loop ends and the thread with it.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		}
	}
	
	/**
	 * Shares subject and body as text and bitmap as the picture. Without a session it runs OAuth
	 * through WeiboHelper.authorize. The completion listener passes oauth_verifier to weibo,
	 * exchanges it for an access token, then calls this method again.
	 */
	public static void shareToWeibo(final Activity ctx,
			final Weibo weibo,
			final String subject,
			final String body,
			final Bitmap bitmap) {
		Log.d(TAG, "isSessionValid: " + weibo.isSessionValid());
		if (!weibo.isSessionValid()) {
			WeiboAuthorizeListener weiboListener = new WeiboAuthorizeListener(ctx);
			weiboListener.setOnCompletedListener(new WeiboAuthorizeListener.OnCompletedListener() {
				public void onCompleted(Bundle values) {
					Log.d(TAG, "values: " + values);
					// An empty result bundle is dropped without a message, so the share does not
					// continue.
					if (!values.isEmpty()){
						String oauth_verifier = values.getString("oauth_verifier");
						weibo.addOauthverifier(oauth_verifier);
						try {
							// If the access token call throws, the user is told and the share stops.
							weibo.generateAccessToken(ctx,null);
						} catch (WeiboException e) {
							e.printStackTrace();
							Toast.makeText(ctx, R.string.login_error, Toast.LENGTH_SHORT).show();
							return;
						}
						shareToWeibo(ctx, weibo, subject, body, bitmap);
					}
				}
			});
			WeiboHelper.authorize(ctx,weiboListener);
		} else {
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					// The bitmap is written to a fixed weibo.png in the app path, each share
					// overwriting the last; only the file path is passed to the upload.
					String bitmapFile = Prefs.getAppPath() + File.separator + "weibo.png";
					boolean ret = IOUtils.saveBitmapToFile(bitmap, bitmapFile);
					if (ret) {
						try {
							WeiboHelper.share2weibo(ctx, subject + " " + body, bitmapFile); //Share Text and Pic to Weibo
							Log.d(TAG, "shared to weibo");
						} catch (WeiboException e) {
							e.printStackTrace();
							Toast.makeText(ctx, R.string.share_failed, Toast.LENGTH_SHORT).show();
						}
					} else {
						// A failed save is only logged; the user sees no toast on this path.
						Log.d(TAG, "share to weibo failed");
					}
					// The work above is done, so the loop ends and the thread with it.
					Looper.myLooper().quit();
					Looper.loop();
				}
			}).start();
		}
	}
}
