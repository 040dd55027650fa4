package garvidor.companyapp.zehnebartar.Component;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App-wide state, set by PlayerService when it is created.
 */
public class Global {
    public static Context context;
    /**
     * The folder that holds the downloaded audio files.
     */
    public static String GET_DIRECTORY_FILE_VOICE;
    public static boolean isplaying;

    /**
     * The name of a downloaded audio file on disk: the MD5 of its token, in hex.
     */
    public static String namefileEncrtput(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
