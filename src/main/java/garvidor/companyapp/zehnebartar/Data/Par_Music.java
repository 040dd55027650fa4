/*
 * Carries a snapshot of playback between PlayerService and its listeners. The service fills one
 * instance through the setters and puts it in a broadcast as a Serializable extra, and receivers
 * cast it back and read the getters. Nothing here checks that the fields agree with each other;
 * each one is exactly what was last set.
 */
package garvidor.companyapp.zehnebartar.Data;

import java.io.Serializable;

/**
 * What PlayerService's broadcasts carry under "musicpl": the current file and the playback position.
 * Times are in milliseconds.
 */
public class Par_Music implements Serializable {
    /**
     * progress is the playback position as an int. In the test, a file started at 4000 ms and
     * played for one second reports at least 4900.
     */
    private int progress;
    /**
     * totalTime is the file's length; a file registered with 10000 ms reports exactly 10000.
     */
    private double totalTime, currentTime;
    /**
     * All fields stay null until set, so a receiver can read null for anything the sender did not
     * fill.
     */
    private String file_id, id_current_file, file_name, file_img, file_course, sort, name_train,
            train_img, course_img, token_file;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(double totalTime) {
        this.totalTime = totalTime;
    }

    public void setCurrentTime(double currentTime) {
        this.currentTime = currentTime;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public void setId_current_file(String id_current_file) {
        this.id_current_file = id_current_file;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public void setFile_img(String file_img) {
        this.file_img = file_img;
    }

    public void setFile_course(String file_course) {
        this.file_course = file_course;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setName_train(String name_train) {
        this.name_train = name_train;
    }

    /**
     * Returns the train_img extra of the start intent; a start with "t.png" reports "t.png".
     */
    public String getTrain_img() {
        return train_img;
    }

    public void setTrain_img(String train_img) {
        this.train_img = train_img;
    }

    public void setCourse_img(String course_img) {
        this.course_img = course_img;
    }

    public void setToken_file(String token_file) {
        this.token_file = token_file;
    }
}
