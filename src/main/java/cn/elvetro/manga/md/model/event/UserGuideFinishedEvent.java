package cn.elvetro.manga.md.model.event;

/**
 * Posted when the first-run guide closes, so the feeds reload with the chosen gender and age.
 */
public class UserGuideFinishedEvent {
}
