// Part of the stand-in for the AMap search SDK (com.amap.api.services), which no registry serves: the places
// its search server knows, in place of the AMap map database. PoiSearch searches them by keyword and city,
// GeocodeSearch answers a reverse geocode with the nearest one. Coordinates are AMap (GCJ-02) degrees.
package com.amap.api.services.core;

public class Places {

	/** One place: name, province, city, district, street address, category, latitude, longitude. */
	public static class Place {
		public final String name;
		public final String province;
		public final String city;
		public final String district;
		public final String address;
		public final String category;
		public final double lat;
		public final double lng;

		Place(String name, String province, String city, String district, String address, String category,
				double lat, double lng) {
			this.name = name;
			this.province = province;
			this.city = city;
			this.district = district;
			this.address = address;
			this.category = category;
			this.lat = lat;
			this.lng = lng;
		}

		/** Full address, e.g. 北京市东城区景山前街4号 or 浙江省杭州市西湖区南山路15号. */
		public String formatAddress() {
			return region() + address;
		}

		/** Province (left out where it is the city itself), city and district. */
		public String region() {
			return (province.equals(city) ? "" : province) + city + district;
		}
	}

	private static final String SIGHT = "风景名胜";
	private static final String TRAFFIC = "交通设施服务";
	private static final String SHOPPING = "购物服务";

	public static final Place[] ALL = {
		new Place("天安门", "北京市", "北京市", "东城区", "东长安街", SIGHT, 39.908722, 116.397499),
		new Place("故宫博物院", "北京市", "北京市", "东城区", "景山前街4号", SIGHT, 39.916345, 116.397155),
		new Place("天坛公园", "北京市", "北京市", "东城区", "天坛路甲1号", SIGHT, 39.882267, 116.406625),
		new Place("颐和园", "北京市", "北京市", "海淀区", "新建宫门路19号", SIGHT, 39.999982, 116.275461),
		new Place("国家体育场(鸟巢)", "北京市", "北京市", "朝阳区", "国家体育场南路1号", SIGHT, 39.992907, 116.396529),
		new Place("王府井步行街", "北京市", "北京市", "东城区", "王府井大街", SHOPPING, 39.914726, 116.411059),
		new Place("北京西站", "北京市", "北京市", "丰台区", "莲花池东路118号", TRAFFIC, 39.894900, 116.321900),
		new Place("北京首都国际机场", "北京市", "北京市", "顺义区", "首都机场路", TRAFFIC, 40.080111, 116.603039),
		new Place("外滩", "上海市", "上海市", "黄浦区", "中山东一路", SIGHT, 31.240018, 121.490317),
		new Place("东方明珠广播电视塔", "上海市", "上海市", "浦东新区", "世纪大道1号", SIGHT, 31.239703, 121.499718),
		new Place("豫园", "上海市", "上海市", "黄浦区", "福佑路168号", SIGHT, 31.227190, 121.492060),
		new Place("南京路步行街", "上海市", "上海市", "黄浦区", "南京东路", SHOPPING, 31.235600, 121.478500),
		new Place("人民广场", "上海市", "上海市", "黄浦区", "人民大道", SIGHT, 31.231706, 121.475164),
		new Place("上海虹桥站", "上海市", "上海市", "闵行区", "申贵路1500号", TRAFFIC, 31.194224, 121.320594),
		new Place("上海浦东国际机场", "上海市", "上海市", "浦东新区", "启航路900号", TRAFFIC, 31.144300, 121.808300),
		new Place("西湖风景名胜区", "浙江省", "杭州市", "西湖区", "龙井路1号", SIGHT, 30.243100, 120.150800),
		new Place("灵隐寺", "浙江省", "杭州市", "西湖区", "法云弄1号", SIGHT, 30.240800, 120.101700),
		new Place("雷峰塔", "浙江省", "杭州市", "西湖区", "南山路15号", SIGHT, 30.231200, 120.148700),
		new Place("河坊街", "浙江省", "杭州市", "上城区", "河坊街", SHOPPING, 30.242500, 120.169400),
		new Place("杭州东站", "浙江省", "杭州市", "上城区", "天城路1号", TRAFFIC, 30.290600, 120.212600),
	};

	/**
	 * Whether the place lies in the named city or province; "杭州", "杭州市" and "浙江省" all name
	 * 灵隐寺's region. An empty name means the whole country.
	 */
	public static boolean inRegion(Place place, String region) {
		if (region == null || region.length() == 0) {
			return true;
		}
		String r = trimSuffix(region);
		return r.equals(trimSuffix(place.city)) || r.equals(trimSuffix(place.province));
	}

	private static String trimSuffix(String name) {
		if (name.endsWith("市") || name.endsWith("省")) {
			return name.substring(0, name.length() - 1);
		}
		return name;
	}

	/** Distance in metres on the earth's surface (haversine). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
