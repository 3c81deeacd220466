/*
 * Supplies a page's visibility and name for view-time reporting.
 */
package cn.elvetro.manga.md.fragment;

public interface ReportSource {
    boolean isVisibleToUser();

    String getReportName();
}
