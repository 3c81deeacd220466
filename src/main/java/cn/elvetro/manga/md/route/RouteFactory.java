/*
 * Maps an integer route type to the matching Route subclass, passing data and params through
 * unchanged so that each route parses them in its own constructor. Codes with no case, such as 8,
 * 9, 10 and 18, yield null. startRoute builds the route and starts it, ignoring whether start
 * succeeded.
 */
package cn.elvetro.manga.md.route;

import android.content.Context;

import cn.elvetro.manga.md.model.json.JsonMap;

public class RouteFactory {
    /**
     * Each call builds a new route with its own fresh intent.
     */
    public static Route createRoute(int type, String data, JsonMap params) {
        Route route = null;
        // Codes 3 and 11 both reach a web page. Code 3 takes data as a whole URL and may open an
        // external browser, while 11 splits it into URL and title.
        switch (type) {
            case 1:
                route = new MangaDetailRoute(data, params);
                break;
            case 2:
                route = new CategoryRoute(data, params);
                break;
            case 3:
                route = new UrlRoute(data, params);
                break;
            case 4:
                route = new AppRoute(data, params);
                break;
            case 5:
                route = new GoodsRoute(data, params);
                break;
            case 6:
                route = new GameGiftRoute(data, params);
                break;
            case 7:
                route = new AppCategoryRoute(data, params);
                break;
            case 11:
                route = new WebViewRoute(data, params);
                break;
            case 12:
                route = new AnimatedMangaRoute(data, params);
                break;
            case 13:
                route = new SearchRoute(data, params);
                break;
            case 14:
                route = new GoodsListRoute(data, params);
                break;
            case 15:
                route = new GameCenterRoute(data, params);
                break;
            case 16:
                route = new RecommendMoreRoute(data, params);
                break;
            case 17:
                route = new ArticleCenterRoute(data, params);
                break;
            case 19:
                route = new VipTasksRoute(data, params);
                break;
            case 20:
                route = new VipRoute(data, params);
                break;
            // Codes 21 and 25 do not open an activity: 21 passes an action to a file download and
            // 25 shows a notification built from JSON.
            case 21:
                route = new ActionRoute(data, params);
                break;
            case 22:
                route = new ArticleDetailRoute(data, params);
                break;
            case 23:
                route = new SystemMessageRoute(data, params);
                break;
            case 24:
                route = new WalletRoute(data, params);
                break;
            case 25:
                route = new JsonRoute(data, params);
                break;
            case 26:
                route = new ShareRoute(data, params);
                break;
        }
        return route;
    }

    public static void startRoute(Context context, int type, String data, JsonMap params) {
        Route route = RouteFactory.createRoute(type, data, params);
        // Unknown codes are ignored without any signal to the caller.
        if (route != null) {
            route.start(context);
        }
    }
}
