package cn.elvetro.manga.md.model.event;

/**
 * Posted on the EventBus when the goods list has been seen, so that its new-goods marks clear.
 */
public class GoodsUpdateEvent {
}
