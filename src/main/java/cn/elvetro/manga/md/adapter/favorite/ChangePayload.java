package cn.elvetro.manga.md.adapter.favorite;

/**
 * 更新条目时使用的变更标记
 */
public class ChangePayload {
}
