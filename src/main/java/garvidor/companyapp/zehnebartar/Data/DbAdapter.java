package garvidor.companyapp.zehnebartar.Data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import garvidor.companyapp.zehnebartar.BaseModel.Obj_File;

/**
 * The app's SQLite database: the downloaded files of each course, ordered by their sort number, and
 * the files each user marked as favourite. Open it before a query and close it after.
 */
public class DbAdapter {
    private static final String FILE_COLUMNS = "id, name, token, img, name_course, sort, name_train, id_course";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DbAdapter(Context context) {
        helper = new SQLiteOpenHelper(context, "zehnebartar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE download (id TEXT PRIMARY KEY, name TEXT, token TEXT, img TEXT, "
                        + "name_course TEXT, sort INTEGER, name_train TEXT, id_course TEXT)");
                db.execSQL("CREATE TABLE favorite (uuid_user TEXT, id_file TEXT, PRIMARY KEY (uuid_user, id_file))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public Obj_File SELECT_ITEM_DOWNLOAD(String id) {
        return selectFile("SELECT " + FILE_COLUMNS + " FROM download WHERE id = ?", id);
    }

    public void DELETE_BYID_DOWNLOAD(String id) {
        db.delete("download", "id = ?", new String[]{id});
    }

    /**
     * The course's first file by sort.
     */
    public Obj_File Select_Item_Play_File(String idCourse) {
        return selectFile("SELECT " + FILE_COLUMNS + " FROM download WHERE id_course = ? ORDER BY sort LIMIT 1", idCourse);
    }

    public Obj_File Select_Item_Play_File_ASC(String idCourse) {
        return Select_Item_Play_File(idCourse);
    }

    /**
     * The id of the course's file after the given one by sort, or null at the last.
     */
    public String Player_NextFile(String id, String sort, String idCourse) {
        return selectId("SELECT id FROM download WHERE id_course = ? AND sort > ? AND id <> ? ORDER BY sort LIMIT 1",
                idCourse, sort, id);
    }

    /**
     * The id of the course's file before the given one by sort, or null at the first.
     */
    public String Player_BeforeFile(String id, String sort, String idCourse) {
        return selectId("SELECT id FROM download WHERE id_course = ? AND sort < ? AND id <> ? ORDER BY sort DESC LIMIT 1",
                idCourse, sort, id);
    }

    /**
     * The downloaded file idFile, when the user uuidUser marked it as favourite.
     */
    public Obj_File SELECT_FavFile(String uuidUser, String idFile) {
        return selectFile("SELECT " + FILE_COLUMNS + " FROM download WHERE id IN "
                + "(SELECT id_file FROM favorite WHERE uuid_user = ? AND id_file = ?)", uuidUser, idFile);
    }

    private Obj_File selectFile(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new Obj_File(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                    c.getString(4), c.getString(5), c.getString(6), c.getString(7));
        }
    }

    private String selectId(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
