/*
 * Holds one row of the download table as DbAdapter's selectFile reads it: eight strings, set once
 * by the constructor and read through getters. The player code uses the token to find the audio
 * file on disk and uses sort and id_course to step through a course.
 */
package garvidor.companyapp.zehnebartar.BaseModel;

/**
 * One downloaded audio file of a course, as DbAdapter reads it from the download table.
 */
public class Obj_File {
    /**
     * token is what Global.namefileEncrtput hashes into the file name in the voice folder. sort
     * comes back as text from Cursor.getString even though its column is INTEGER, and DbAdapter
     * binds it again as a query argument to find the next or previous file.
     */
    private final String id, name, token, img, name_course, sort, name_train, id_course;

    /**
     * The parameter order matches the column order of DbAdapter's FILE_COLUMNS, which selectFile
     * reads by index 0 to 7.
     */
    public Obj_File(String id, String name, String token, String img, String name_course, String sort,
                    String name_train, String id_course) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.img = img;
        this.name_course = name_course;
        this.sort = sort;
        this.name_train = name_train;
        this.id_course = id_course;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getImg() {
        return img;
    }

    public String getName_course() {
        return name_course;
    }

    public String getSort() {
        return sort;
    }

    public String getName_train() {
        return name_train;
    }

    public String getId_course() {
        return id_course;
    }
}
