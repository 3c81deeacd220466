/*
 * Reports a "recommended_games" stat event that carries no parameters.
 */
package cn.elvetro.manga.md.stat;

public class RecommendedGamesEvent extends BaseEvent {
    @Override
    public String getName() {
        return "recommended_games";
    }
}
