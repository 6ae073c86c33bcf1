-- Source of src/main/assets/number_location.db (号码归属地, CheckNumAreaDao):
-- a small set of real mobile 7-digit prefixes and area codes. Rows with no prefix give an area code only.
-- Rebuild: rm -f src/main/assets/number_location.db && sqlite3 src/main/assets/number_location.db < build/number_location.sql
PRAGMA user_version = 2;
CREATE TABLE number_loc (number TEXT, area TEXT, province TEXT, city TEXT);
CREATE INDEX number_loc_number ON number_loc(number);
CREATE INDEX number_loc_area ON number_loc(area);
INSERT INTO number_loc VALUES
 ('1300000', '0531', '山东', '济南'),
 ('1300001', '0519', '江苏', '常州'),
 ('1300005', '029',  '陕西', '西安'),
 ('1300006', '025',  '江苏', '南京'),
 ('1300008', '027',  '湖北', '武汉'),
 ('1380013', '010',  '北京', '北京'),
 ('1381100', '010',  '北京', '北京'),
 ('1391000', '010',  '北京', '北京'),
 ('1381600', '021',  '上海', '上海'),
 ('1391600', '021',  '上海', '上海'),
 (NULL, '020',  '广东', '广州'),
 (NULL, '0755', '广东', '深圳'),
 (NULL, '022',  '天津', '天津'),
 (NULL, '023',  '重庆', '重庆'),
 (NULL, '024',  '辽宁', '沈阳'),
 (NULL, '028',  '四川', '成都'),
 (NULL, '0571', '浙江', '杭州'),
 (NULL, '0591', '福建', '福州'),
 (NULL, '0731', '湖南', '长沙');
