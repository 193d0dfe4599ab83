// Stand-in data for the AMap search services (not part of the SDK): a small list of real places
// that Inputtips and GeocodeSearch search instead of AMap's servers. Coordinates are approximate
// map (GCJ-02 in mainland China) coordinates.
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * all() builds the Place list on its first call, under the class lock, and returns that same
 * unmodifiable list on every later call. Each row splits at tabs into six fields, with latitude
 * and longitude parsed as doubles, and ids run P1, P2, … in row order.
 */
public final class StandInPlaces {
    /** name, address, city, district, latitude, longitude. */
    private static final String[] ROWS = {
            "天安门广场\t东长安街\t北京市\t东城区\t39.903179\t116.397700",
            "故宫博物院\t景山前街4号\t北京市\t东城区\t39.916345\t116.397155",
            "天坛公园\t天坛东里甲1号\t北京市\t东城区\t39.882171\t116.410829",
            "颐和园\t新建宫门路19号\t北京市\t海淀区\t39.999982\t116.275461",
            "北京大学\t颐和园路5号\t北京市\t海淀区\t39.992894\t116.310316",
            "国家体育场(鸟巢)\t国家体育场南路1号\t北京市\t朝阳区\t39.992907\t116.396751",
            "三里屯太古里\t三里屯路19号\t北京市\t朝阳区\t39.935287\t116.454811",
            "北京南站\t永外大街车站路12号\t北京市\t丰台区\t39.865195\t116.378545",
            "北京首都国际机场\t首都机场路\t北京市\t顺义区\t40.080111\t116.603039",
            "外滩\t中山东一路\t上海市\t黄浦区\t31.240018\t121.490317",
            "豫园\t福佑路168号\t上海市\t黄浦区\t31.227227\t121.492497",
            "东方明珠广播电视塔\t世纪大道1号\t上海市\t浦东新区\t31.239703\t121.499718",
            "上海虹桥站\t申贵路1500号\t上海市\t闵行区\t31.194459\t121.320254",
            "上海迪士尼乐园\t川沙新镇黄赵路310号\t上海市\t浦东新区\t31.144050\t121.657020",
            "西湖风景名胜区\t龙井路1号\t杭州市\t西湖区\t30.243000\t120.148000",
            "灵隐寺\t法云弄1号\t杭州市\t西湖区\t30.240949\t120.101599",
            "杭州东站\t天城路1号\t杭州市\t上城区\t30.290851\t120.212600",
            "广州塔\t阅江西路222号\t广州市\t海珠区\t23.106414\t113.324553",
            "沙面\t沙面大街\t广州市\t荔湾区\t23.107380\t113.244900",
            "成都大熊猫繁育研究基地\t熊猫大道1375号\t成都市\t成华区\t30.733300\t104.146400",
            "宽窄巷子\t金河路口\t成都市\t青羊区\t30.663700\t104.055300",
            "春熙路\t春熙路\t成都市\t锦江区\t30.654500\t104.080500",
            "大雁塔\t雁塔路南段\t西安市\t雁塔区\t34.219600\t108.964500",
            "秦始皇帝陵博物院(兵马俑)\t秦陵北路\t西安市\t临潼区\t34.384800\t109.278500",
            "尖沙咀钟楼\t梳士巴利道\t香港\t油尖旺区\t22.293500\t114.169400",
            "埃菲尔铁塔\tAvenue Anatole France 5\t巴黎\t第七区\t48.858370\t2.294481",
            "东京塔\t芝公园4-2-8\t东京\t港区\t35.658581\t139.745433",
            "自由女神像\tLiberty Island\t纽约\t曼哈顿\t40.689247\t-74.044502",
            "悉尼歌剧院\tBennelong Point\t悉尼\t悉尼市\t-33.856784\t151.215297",
            "大本钟\tWestminster\t伦敦\t威斯敏斯特\t51.500729\t-0.124625",
    };

    public static final class Place {
        public final String id, name, address, city, district;
        public final double lat, lon;

        Place(String id, String[] f) {
            this.id = id;
            name = f[0];
            address = f[1];
            city = f[2];
            district = f[3];
            lat = Double.parseDouble(f[4]);
            lon = Double.parseDouble(f[5]);
        }
    }

    private static List<Place> places;

    private StandInPlaces() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            for (int i = 0; i < ROWS.length; i++) list.add(new Place("P" + (i + 1), ROWS[i].split("\t")));
            places = Collections.unmodifiableList(list);
        }
        return places;
    }
}
