-- Sample content for the content-server stand-in: every table LocalProvider reads, with the
-- column names it reads. Simplified Chinese placeholder data.
--
-- Area codes, in display order: TP 台北, TC 台中, TN 台南, KH 高雄, HL 花莲
-- Landmark POI per area (for fun_taiwan_landmarks): TP P0101, TC P0201, TN P0301, KH P0401, HL P0501
-- POI numbers: P... plain, H... shop, G... gift. A POI's Area is its area code plus a two-digit
-- index (TP01...); plain POIs find their Nei_Pic row by that Area, shops and gifts by number.
-- Each area has a custom map M01..M05 of 2 x 2 tiles (512 x 512 px); M01 has 4 x 4 (1024 x 1024 px)
-- with its last tile missing.

CREATE TABLE Nei_POI (Nei_ID INTEGER PRIMARY KEY, Area TEXT, POI_No TEXT, Map TEXT,
  Store_Name TEXT, Ref_Name TEXT, Store_Tel TEXT, Url TEXT, Address TEXT,
  OffsetX INTEGER, OffsetY INTEGER, Lat REAL, Lng REAL, POI_Icon TEXT, Store_Pic TEXT,
  Coupon TEXT, Landmark TEXT, Vist_Time TEXT, Busi_Time TEXT, Remine_Mob TEXT, Intro_Mob TEXT,
  POI_Tra_Mob TEXT, key_Word TEXT);
CREATE TABLE Nei_Pic (Area TEXT, Pic1 TEXT, Pic2 TEXT);
CREATE TABLE Map (Map_ID INTEGER PRIMARY KEY, Map_Num TEXT, Map_Name TEXT, N_Lat REAL, S_Lat REAL,
  E_Lng REAL, W_Lng REAL, Col INTEGER, Row INTEGER, W INTEGER, H INTEGER, Level INTEGER);
CREATE TABLE smallmap (Map_Tile INTEGER PRIMARY KEY, Map_Num TEXT, X INTEGER, Y INTEGER,
  Z INTEGER, S INTEGER, Image TEXT);
CREATE TABLE Gift (Gift_ID INTEGER PRIMARY KEY, Gift_Pic TEXT, Gift_Big_Pic TEXT, Class_ID TEXT,
  Lat REAL, Lng REAL, Coupon TEXT);
CREATE TABLE Fun_Tra (Tra_ID INTEGER PRIMARY KEY, Tra_Num TEXT, Tra_Name TEXT, Path TEXT, Icon TEXT);
CREATE TABLE Tra_Name (ID INTEGER PRIMARY KEY, Tra_Num TEXT, Title TEXT);
CREATE TABLE view (ID INTEGER PRIMARY KEY, Intro_ID TEXT, Name TEXT, Passport_Icon TEXT,
  Gary_Icon TEXT, Badge_Icon TEXT, Lat REAL, Lng REAL);
CREATE TABLE Fun_Taiwan (ID INTEGER PRIMARY KEY, Area TEXT, Intro TEXT, Marquee TEXT);
CREATE TABLE Fun_Travel (Travel_ID INTEGER PRIMARY KEY, Travel_Area TEXT, Travel_Title TEXT,
  Travel_date TEXT, Travel_place TEXT, Travel_day TEXT, Travel_Icon TEXT);
CREATE TABLE Travel (ID INTEGER PRIMARY KEY, Area TEXT, Day_Num INTEGER, Day_Title TEXT,
  Travel_View TEXT, Travel_POI TEXT);
CREATE TABLE tn_travel (ID INTEGER PRIMARY KEY, Title_Name TEXT, Path TEXT);
CREATE TABLE marquee (ID INTEGER PRIMARY KEY, Fun_title TEXT, Marquee_Name TEXT);
CREATE TABLE about (Item_Key TEXT, Value TEXT);
CREATE TABLE Search (ID INTEGER PRIMARY KEY, Search_keyword TEXT);

-- Cover order: 0 玩台湾, 1 行程, 2 交通, 3 店家, 4 好礼, 5 背包
INSERT INTO marquee VALUES
 (1, '玩台湾', '欢迎来到台湾行，带你玩遍宝岛五大城市！'),
 (2, '精选行程', '精选路线，轻松安排每一天的旅程。'),
 (3, '交通信息', '高铁、台铁、捷运与机场交通，一手掌握。'),
 (4, '特色店家', '人气小店与老字号，等你来逛。'),
 (5, '伴手好礼', '伴手礼优惠，出示页面即享折扣。'),
 (6, '我的背包', '收藏喜欢的景点，集满护照徽章！');

INSERT INTO Fun_Taiwan VALUES
 (1, 'TP', '台北是台湾的首善之都，高楼与老街并存，美食与夜市闻名，捷运四通八达，适合自由行。', '台北：101大楼、故宫与士林夜市'),
 (2, 'TC', '台中气候宜人，有彩虹眷村、高美湿地与逢甲夜市，是中部旅游的中心。', '台中：高美湿地看夕阳'),
 (3, 'TN', '台南是台湾最古老的城市，古迹众多，小吃闻名全台，被称为府城。', '台南：府城古迹与小吃'),
 (4, 'KH', '高雄是南部港都，港湾风光明媚，艺术特区与夜市充满活力。', '高雄：港都风情与驳二艺术'),
 (5, 'HL', '花莲依山傍海，太鲁阁峡谷与七星潭海岸令人难忘。', '花莲：太鲁阁峡谷与太平洋');

INSERT INTO Map VALUES
 (1, 'M01', '台北地图', 25.18, 25.02, 121.60, 121.42, 4, 4, 1024, 1024, 1),
 (2, 'M02', '台中地图', 24.32, 24.12, 120.74, 120.52, 2, 2, 512, 512, 1),
 (3, 'M03', '台南地图', 23.02, 22.97, 120.21, 120.15, 2, 2, 512, 512, 1),
 (4, 'M04', '高雄地图', 22.69, 22.60, 120.36, 120.26, 2, 2, 512, 512, 1),
 (5, 'M05', '花莲地图', 24.23, 23.96, 121.78, 121.48, 2, 2, 512, 512, 1);

-- X is the tile row and Y the tile column, both from 1; Image is a file under map/.
INSERT INTO smallmap (Map_Num, X, Y, Z, S, Image) VALUES
 ('M01', 1, 1, 1, 1, 'm01_1_1.png'), ('M01', 1, 2, 1, 1, 'm01_1_2.png'), ('M01', 1, 3, 1, 1, 'm01_1_3.png'), ('M01', 1, 4, 1, 1, 'm01_1_4.png'),
 ('M01', 2, 1, 1, 1, 'm01_2_1.png'), ('M01', 2, 2, 1, 1, 'm01_2_2.png'), ('M01', 2, 3, 1, 1, 'm01_2_3.png'), ('M01', 2, 4, 1, 1, 'm01_2_4.png'),
 ('M01', 3, 1, 1, 1, 'm01_3_1.png'), ('M01', 3, 2, 1, 1, 'm01_3_2.png'), ('M01', 3, 3, 1, 1, 'm01_3_3.png'), ('M01', 3, 4, 1, 1, 'm01_3_4.png'),
 ('M01', 4, 1, 1, 1, 'm01_4_1.png'), ('M01', 4, 2, 1, 1, 'm01_4_2.png'), ('M01', 4, 3, 1, 1, 'm01_4_3.png'),
 ('M02', 1, 1, 1, 1, 'm02_1_1.png'), ('M02', 1, 2, 1, 1, 'm02_1_2.png'),
 ('M02', 2, 1, 1, 1, 'm02_2_1.png'), ('M02', 2, 2, 1, 1, 'm02_2_2.png'),
 ('M03', 1, 1, 1, 1, 'm03_1_1.png'), ('M03', 1, 2, 1, 1, 'm03_1_2.png'),
 ('M03', 2, 1, 1, 1, 'm03_2_1.png'), ('M03', 2, 2, 1, 1, 'm03_2_2.png'),
 ('M04', 1, 1, 1, 1, 'm04_1_1.png'), ('M04', 1, 2, 1, 1, 'm04_1_2.png'),
 ('M04', 2, 1, 1, 1, 'm04_2_1.png'), ('M04', 2, 2, 1, 1, 'm04_2_2.png'),
 ('M05', 1, 1, 1, 1, 'm05_1_1.png'), ('M05', 1, 2, 1, 1, 'm05_1_2.png'),
 ('M05', 2, 1, 1, 1, 'm05_2_1.png'), ('M05', 2, 2, 1, 1, 'm05_2_2.png');

INSERT INTO Nei_POI VALUES
 (1, 'TP01', 'P0101', 'M01', '台北101', '台北101', '02-8101-8800；02-8101-8899', 'http://127.0.0.1:8765/poi/P0101', '台北市信义区信义路五段7号', 0, 0, 25.0340, 121.5645, 'icon_sight.png', 'pic_p0101.png', '', 'landmark_tp01.png', '上午、晚上', '每日 09:00-22:00', '假日人潮较多，建议提早购票。', '台北最高的地标建筑，观景台可俯瞰整个台北盆地。', '搭乘捷运至台北101/世贸站，步行约3分钟。', '地标,观景台,购物'),
 (2, 'TP02', 'P0102', 'M01', '故宫博物院', '故宫', '02-2881-2021', 'http://127.0.0.1:8765/poi/P0102', '台北市士林区至善路二段221号', 0, 0, 25.1024, 121.5485, 'icon_museum.png', 'pic_p0102.png', '', 'landmark_tp02.png', '上午、中午', '每日 08:30-18:30', '馆内禁止拍照。', '收藏大量珍贵文物，是认识中华文化的好去处。', '搭乘捷运至士林站，转乘公交车前往。', '博物馆,文物,古迹'),
 (3, 'TP03', 'P0103', 'M01', '中正纪念堂', '纪念堂', '02-2343-1100', '', '台北市中正区中山南路21号', 0, 0, 25.0346, 121.5218, 'icon_sight.png', 'pic_p0103.png', '', '', '上午', '每日 09:00-18:00', '', '宽阔的广场与白色建筑，整点可观赏卫兵交接。', '搭乘捷运至中正纪念堂站。', '古迹,广场'),
 (4, 'TP04', 'P0104', 'M01', '淡水老街', '淡水', '02-2621-2830', '', '新北市淡水区中正路', 0, 0, 25.1697, 121.4405, 'icon_street.png', 'pic_p0104.png', '', '', '中午、晚上', '', '傍晚可在河岸欣赏夕阳。', '临河老街，小吃与夕阳是最大特色。', '搭乘捷运至淡水站。', '老街,美食,夕阳'),
 (5, 'TP05', 'P0105', 'M01', '士林夜市', '士林', '02-2882-0340', '', '台北市士林区基河路101号', 0, 0, 25.0880, 121.5241, 'icon_food.png', 'pic_p0105.png', '', '', '晚上', '每日 16:00-24:00', '', '台北规模最大的夜市之一，小吃种类丰富。', '搭乘捷运至剑潭站。', '夜市,美食,小吃'),
 (6, 'TP06', 'H0101', 'M01', '永康街茶行', '茶行', '02-2321-5678；0912-345-678', 'http://127.0.0.1:8765/shop/H0101', '台北市大安区永康街10号', 0, 0, 25.0330, 121.5296, 'icon_shop.png', 'pic_h0101.png', '凭本页面消费满500元享九折', '', '中午', '每日 10:00-21:00', '', '老字号茶行，提供各式台湾高山茶。', '搭乘捷运至东门站，步行约5分钟。', '茶叶,购物,伴手礼'),
 (7, 'TP07', 'H0102', 'M01', '迪化街南北货', '迪化街', '02-2552-1234', '', '台北市大同区迪化街一段', 0, 0, 25.0560, 121.5100, 'icon_shop.png', 'pic_h0102.png', '', '', '上午、中午', '每日 09:00-19:00', '', '百年老街上的干货老店。', '搭乘捷运至北门站，步行约10分钟。', '购物,干货,老街'),
 (8, 'TP08', 'G001', '', '台北凤梨酥礼盒', '凤梨酥', '02-2700-1234', '', '台北市大安区敦化南路一段', 0, 0, 25.0418, 121.5430, 'icon_gift.png', 'pic_g001.png', '出示本页面买十送一', '', '', '每日 10:00-20:00', '数量有限，送完为止。', '酥香内馅，是最受欢迎的台湾伴手礼。', '搭乘捷运至忠孝敦化站。', '伴手礼,凤梨酥'),
 (9, 'TC01', 'P0201', 'M02', '高美湿地', '高美湿地', '04-2656-5200', '', '台中市清水区美堤街', 0, 0, 24.3122, 120.5497, 'icon_sight.png', 'pic_p0201.png', '', 'landmark_tc01.png', '中午、晚上', '', '潮汐时间请留意，注意安全。', '风车与夕阳交织的湿地美景。', '搭乘公交车至高美湿地站。', '湿地,夕阳,生态'),
 (10, 'TC02', 'P0202', 'M02', '彩虹眷村', '彩虹眷村', '04-2380-1234', '', '台中市南屯区春安路56巷', 0, 0, 24.1337, 120.6097, 'icon_sight.png', 'pic_p0202.png', '', 'landmark_tc02.png', '上午', '每日 08:00-18:00', '', '色彩缤纷的彩绘老村落。', '搭乘公交车至彩虹眷村站。', '彩绘,拍照'),
 (11, 'TC03', 'P0203', 'M02', '逢甲夜市', '逢甲', '04-2451-1234', '', '台中市西屯区文华路', 0, 0, 24.1747, 120.6458, 'icon_food.png', 'pic_p0203.png', '', '', '晚上', '每日 17:00-01:00', '', '创意小吃的发源地。', '搭乘公交车至逢甲大学站。', '夜市,美食,小吃'),
 (12, 'TC04', 'H0201', 'M02', '台中太阳饼老店', '太阳饼', '04-2222-1234；04-2222-5678', '', '台中市中区自由路二段', 0, 0, 24.1436, 120.6806, 'icon_shop.png', 'pic_h0201.png', '购买两盒享九五折', '', '上午、中午', '每日 08:00-21:00', '', '现烤太阳饼，外酥内软。', '台中火车站步行约10分钟。', '太阳饼,伴手礼,购物'),
 (13, 'TN01', 'P0301', 'M03', '赤崁楼', '赤崁楼', '06-220-5647', '', '台南市中西区民族路二段212号', 0, 0, 22.9975, 120.2025, 'icon_sight.png', 'pic_p0301.png', '', 'landmark_tn01.png', '上午、晚上', '每日 08:30-21:30', '', '三百多年历史的古迹，夜间点灯尤其美丽。', '台南火车站搭乘公交车至赤崁楼站。', '古迹,历史'),
 (14, 'TN02', 'P0302', 'M03', '安平古堡', '安平古堡', '06-226-7348', '', '台南市安平区国胜路82号', 0, 0, 23.0015, 120.1606, 'icon_sight.png', 'pic_p0302.png', '', 'landmark_tn02.png', '上午、中午', '每日 08:30-17:30', '', '台湾最早的城堡遗址。', '搭乘公交车至安平古堡站。', '古迹,城堡,老街'),
 (15, 'TN03', 'P0303', 'M03', '台南孔庙', '孔庙', '06-222-1168', '', '台南市中西区南门路2号', 0, 0, 22.9905, 120.2040, 'icon_sight.png', 'pic_p0303.png', '', '', '上午', '每日 08:30-17:30', '', '全台首学，红墙绿树环境清幽。', '台南火车站步行约15分钟。', '古迹,孔庙'),
 (16, 'TN04', 'P0304', 'M03', '神农街', '神农街', '06-222-0000', '', '台南市中西区神农街', 0, 0, 22.9972, 120.1967, 'icon_street.png', 'pic_p0304.png', '', '', '晚上', '', '', '保存完好的老街，夜晚灯笼高挂。', '搭乘公交车至西门路站。', '老街,文创'),
 (17, 'TN05', 'H0301', 'M03', '府城担仔面', '担仔面', '06-222-3333', '', '台南市中西区中正路16号', 0, 0, 22.9925, 120.1990, 'icon_food.png', 'pic_h0301.png', '凭本页面赠送卤蛋一颗', '', '中午、晚上', '每日 11:00-22:00', '', '百年传承的台南担仔面。', '台南火车站步行约15分钟。', '小吃,美食,担仔面'),
 (18, 'TN06', 'G002', '', '台南古早味礼盒', '古早味', '06-222-8888', '', '台南市中西区永福路二段', 0, 0, 22.9960, 120.2000, 'icon_gift.png', 'pic_g002.png', '出示本页面享九折', '', '', '每日 09:00-21:00', '', '集合府城经典糕饼的礼盒。', '台南火车站搭乘公交车前往。', '伴手礼,糕饼'),
 (19, 'KH01', 'P0401', 'M04', '驳二艺术特区', '驳二', '07-521-4899', '', '高雄市盐埕区大勇路1号', 0, 0, 22.6200, 120.2817, 'icon_sight.png', 'pic_p0401.png', '', 'landmark_kh01.png', '上午、中午', '每日 10:00-18:00', '', '旧仓库改建的艺术园区。', '搭乘捷运至盐埕埔站。', '艺术,文创,拍照'),
 (20, 'KH02', 'P0402', 'M04', '莲池潭', '莲池潭', '07-588-2345', '', '高雄市左营区翠华路', 0, 0, 22.6810, 120.2950, 'icon_sight.png', 'pic_p0402.png', '', '', '上午', '', '', '龙虎塔倒映潭中，风景秀丽。', '搭乘台铁至左营站。', '湖泊,寺庙'),
 (21, 'KH03', 'P0403', 'M04', '六合夜市', '六合', '07-285-6786', '', '高雄市新兴区六合二路', 0, 0, 22.6318, 120.3021, 'icon_food.png', 'pic_p0403.png', '', '', '晚上', '每日 18:00-02:00', '', '高雄最著名的观光夜市。', '搭乘捷运至美丽岛站。', '夜市,美食,小吃'),
 (22, 'KH04', 'H0401', 'M04', '旗津海产店', '海产店', '07-571-1234；0933-111-222', '', '高雄市旗津区庙前路', 0, 0, 22.6080, 120.2680, 'icon_food.png', 'pic_h0401.png', '', '', '中午、晚上', '每日 11:00-21:00', '', '新鲜海产现点现做。', '搭乘渡轮至旗津。', '海鲜,美食'),
 (23, 'HL01', 'P0501', 'M05', '太鲁阁国家公园', '太鲁阁', '03-862-1100', '', '花莲县秀林乡富世村', 0, 0, 24.1586, 121.6220, 'icon_sight.png', 'pic_p0501.png', '', 'landmark_hl01.png', '上午、中午', '', '山区落石请注意安全。', '大理石峡谷壮丽，步道众多。', '花莲火车站搭乘公交车前往。', '峡谷,步道,自然'),
 (24, 'HL02', 'P0502', 'M05', '七星潭', '七星潭', '03-822-1234', '', '花莲县新城乡七星街', 0, 0, 24.0289, 121.6280, 'icon_sight.png', 'pic_p0502.png', '', 'landmark_hl02.png', '上午、晚上', '', '海浪较大，请勿下水。', '弯月形的砾石海滩，可欣赏日出。', '花莲火车站搭乘出租车约15分钟。', '海滩,日出'),
 (25, 'HL03', 'P0503', 'M05', '东大门夜市', '东大门', '03-822-5678', '', '花莲县花莲市中山路', 0, 0, 23.9770, 121.6090, 'icon_food.png', 'pic_p0503.png', '', '', '晚上', '每日 18:00-24:00', '', '花莲最大的夜市，原住民美食特色鲜明。', '花莲火车站搭乘公交车前往。', '夜市,美食'),
 (26, 'HL04', 'P0504', 'M05', '清水断崖', '清水断崖', '03-862-2222', '', '花莲县秀林乡台9线', 0, 0, 24.2140, 121.6640, 'icon_sight.png', 'pic_p0504.png', '', '', '上午', '', '', '断崖临海，景色壮观。', '自驾沿台9线前往。', '断崖,海景'),
 (27, 'HL05', 'H0501', 'M05', '花莲麻糬铺', '麻糬', '03-833-1234', '', '花莲县花莲市中正路', 0, 0, 23.9810, 121.6050, 'icon_shop.png', 'pic_h0501.png', '消费满300元送小麻糬', '', '上午、中午', '每日 08:00-22:00', '', '手工麻糬口感Q弹。', '花莲火车站步行约20分钟。', '麻糬,伴手礼,购物'),
 (28, 'HL06', 'P0505', 'M05', '砂卡礑步道', '砂卡礑', '', '', '', 0, 0, 24.1660, 121.6100, 'icon_sight.png', 'pic_p0505.png', '', '', '', '', '', '', '', '溪谷');

-- Plain POIs are found by their Area value, shops and gifts by their number.
INSERT INTO Nei_Pic VALUES
 ('TP01', 'photo_tp01_1.png', 'photo_tp01_2.png'),
 ('TP02', 'photo_tp02_1.png', ''),
 ('TP03', 'photo_tp03_1.png', 'photo_tp03_2.png'),
 ('TC01', 'photo_tc01_1.png', ''),
 ('TN01', 'photo_tn01_1.png', 'photo_tn01_2.png'),
 ('TN02', 'photo_tn02_1.png', ''),
 ('KH01', 'photo_kh01_1.png', ''),
 ('HL01', 'photo_hl01_1.png', 'photo_hl01_2.png'),
 ('H0101', 'photo_h0101_1.png', 'photo_h0101_2.png'),
 ('H0301', 'photo_h0301_1.png', ''),
 ('G001', 'photo_g001_1.png', 'photo_g001_2.png'),
 ('G002', 'photo_g002_1.png', '');

INSERT INTO Gift VALUES
 (1, 'gift_g001_s.png', 'gift_g001.png', 'G001', 25.0418, 121.5430, '出示本页面买十送一'),
 (2, 'gift_g002_s.png', 'gift_g002.png', 'G002', 22.9960, 120.2000, '出示本页面享九折');

-- T1 has several infos (opens a list), T2 a single one (opens its page directly).
INSERT INTO Tra_Name VALUES (1, 'T1', '铁路与捷运'), (2, 'T2', '机场交通');
INSERT INTO Fun_Tra VALUES
 (1, 'T1', '台湾高铁', 'traffic_hsr.html', 'traffic_hsr.png'),
 (2, 'T1', '台湾铁路', 'traffic_tra.html', 'traffic_tra.png'),
 (3, 'T1', '台北捷运', 'traffic_mrt.html', 'traffic_mrt.png'),
 (4, 'T2', '桃园机场交通', 'traffic_airport.html', 'traffic_airport.png');

INSERT INTO view VALUES
 (1, 'N01', '台北101', 'cp_n01.png', 'cp_n01_gray.png', 'badge_n01.png', 25.0340, 121.5645),
 (2, 'N02', '淡水老街', 'cp_n02.png', 'cp_n02_gray.png', 'badge_n02.png', 25.1697, 121.4405),
 (3, 'M01', '日月潭', 'cp_m01.png', 'cp_m01_gray.png', 'badge_m01.png', 23.8572, 120.9153),
 (4, 'S01', '赤崁楼', 'cp_s01.png', 'cp_s01_gray.png', 'badge_s01.png', 22.9975, 120.2025),
 (5, 'S02', '驳二艺术特区', 'cp_s02.png', 'cp_s02_gray.png', 'badge_s02.png', 22.6200, 120.2817),
 (6, 'E01', '太鲁阁', 'cp_e01.png', 'cp_e01_gray.png', 'badge_e01.png', 24.1586, 121.6220);

-- A trip in area TN opens the tn_travel list; other trips list their Travel days.
INSERT INTO Fun_Travel VALUES
 (1, 'TP', '台北经典两日游', '每周六', '台北车站', '两天一夜', 'trip_tp.png'),
 (2, 'HL', '花莲山海两日游', '每周五', '花莲火车站', '两天一夜', 'trip_hl.png'),
 (3, 'TN', '台南府城古迹游', '每日', '台南火车站', '一日', 'trip_tn.png');

INSERT INTO Travel VALUES
 (1, 'TP', 1, '第一天 台北市区', '台北101', 'P0101'),
 (2, 'TP', 1, '第一天 台北市区', '中正纪念堂', 'P0103'),
 (3, 'TP', 1, '第一天 台北市区', '永康街茶行', 'H0101'),
 (4, 'TP', 2, '第二天 淡水与士林', '淡水老街', 'P0104'),
 (5, 'TP', 2, '第二天 淡水与士林', '士林夜市', 'P0105'),
 (6, 'HL', 1, '第一天 太鲁阁峡谷', '太鲁阁国家公园', 'P0501'),
 (7, 'HL', 1, '第一天 太鲁阁峡谷', '清水断崖', 'P0504'),
 (8, 'HL', 2, '第二天 花莲市区', '七星潭', 'P0502'),
 (9, 'HL', 2, '第二天 花莲市区', '东大门夜市', 'P0503');

INSERT INTO tn_travel VALUES
 (1, '赤崁楼与孔庙巡礼', 'tn_trip_1.html'),
 (2, '安平古堡半日游', 'tn_trip_2.html'),
 (3, '府城小吃一日游', 'tn_trip_3.html');

INSERT INTO about VALUES
 ('about_msg', '台湾行是一款带你玩遍台湾的旅游指南，收录景点、行程、交通与伴手礼信息。'),
 ('db_version', '1.0.0'),
 ('map_version', '1.0.0'),
 ('share_gmail', '我正在用台湾行玩台湾，一起来吧！'),
 ('share_gmail_url', 'http://127.0.0.1:8765/share'),
 ('tainan_brother_name', '台南古城导览'),
 ('tainan_brother_url', 'http://127.0.0.1:8765/apps/tainan'),
 ('hengchun_machine_name', '恒春半岛导览'),
 ('hengchun_machine_url', 'http://127.0.0.1:8765/apps/hengchun'),
 ('lk_guide_name', '鹿港小镇导览'),
 ('lk_guide_url', 'http://127.0.0.1:8765/apps/lukang');

INSERT INTO Search VALUES (1, '夜市'), (2, '古迹'), (3, '老街'), (4, '博物馆'), (5, '伴手礼');
