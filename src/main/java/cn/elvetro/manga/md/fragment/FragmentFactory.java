/*
 * Maps a main-page index to a new page fragment: indexes 0, 1 and 2 pick fixed page types, and any
 * other index yields a favorites page.
 */
package cn.elvetro.manga.md.fragment;

public class FragmentFactory {
    /**
     * 根据提供的Page页位置创建对应的Fragment
     * @param pageIndex 指定的Page页
     */
    public static FragmentMainPage createPage(int pageIndex) {
        return pageIndex == 0 ? new FragmentPickedRecommend() :
                (pageIndex == 1 ? new FragmentRecommend() :
                        (pageIndex == 2? new FragmentCategoryGrid() : new FragmentFavorite()));
    }
}
