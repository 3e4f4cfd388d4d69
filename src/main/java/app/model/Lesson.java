/*
 * Serializable lesson record with id, title, total, score and level, carrying either a word list
 * or an answer list depending on the constructor. Only level and done can change after
 * construction.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Lesson implements Serializable {

    private int id;
    private int total;
    private int score;
    private int level;
    private String title;
    private boolean done;

    private ArrayList words;
    private ArrayList answers;

    /**
     * Word-list form; answers stays null.
     */
    public Lesson(int id, String title, int total, int score, int level, boolean done, ArrayList words) {
        this.id = id;
        this.title = title;
        this.total = total;
        this.score = score;
        this.level = level;
        this.done = done;
        this.words = words;
    }

    /**
     * Answer-list form; words stays null and done starts false.
     */
    public Lesson(int id, String title, int total, int score, int level, ArrayList answers) {
        this.id = id;
        this.title = title;
        this.total = total;
        this.score = score;
        this.level = level;
        this.answers = answers;
    }

    public int getLevel() {
        return level;
    }

    public int getTotal() {
        return total;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList getWords() {
        return words;
    }

    public ArrayList getAnswers() {
        return answers;
    }

    public int getScore() {
        return score;
    }

    public boolean isDone() {
        return done;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
