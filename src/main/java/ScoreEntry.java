/*
 * One player of a game: the name and avatar picked on the names page, the score with its text as
 * drawn, the score shown before the latest count-up, and the counters the rules and trophies read.
 * The savegame holds previousScore, score, lives (survival only), streak and correctCount, in that
 * order.
 */
public final class ScoreEntry {
    String name;
    /**
     * The score as drawn in the player panels; the result count-up writes the part counted so far.
     */
    String scoreText;
    int score;
    /**
     * Score at the start of the latest standings, from which the shown score counts up.
     */
    int previousScore;
    /**
     * Lives left in survival mode; each wrong or timed-out answer takes one.
     */
    int lives;
    /**
     * Right answers in a row; a wrong answer resets it.
     */
    int streak;
    int correctCount;
    /**
     * Default-name index 0 to 3, which picks the avatar images (6 + avatar and 10 + avatar).
     */
    int avatar;
    int slot;
    int rank;
}
