package garvidor.companyapp.zehnebartar.Component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import garvidor.companyapp.zehnebartar.R;

public class UtilesPlayer {
    /**
     * The album art that the notification shows: a placeholder image.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }
}
