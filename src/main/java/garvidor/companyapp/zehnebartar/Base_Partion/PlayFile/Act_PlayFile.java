package garvidor.companyapp.zehnebartar.Base_Partion.PlayFile;

import android.app.Activity;
import android.os.Bundle;

/**
 * The player screen that the notification opens; PlayerService closes it through act_playFile.
 */
public class Act_PlayFile extends Activity {
    /**
     * The open screen, or null while none is open.
     */
    public static Act_PlayFile act_playFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act_playFile = this;
    }

    @Override
    protected void onDestroy() {
        act_playFile = null;
        super.onDestroy();
    }
}
