/*
 * Encrypts and decrypts values with AES using one of two keys. Type 1 selects a random 128-bit key
 * that is generated once and stored in SharedPreferences as Base64; any other type selects a key
 * built from the bytes of SECRET_KEY_TMP. The first encrypt or decrypt call loads or creates the
 * stored key through generate_key, using the Context from the constructor. Errors are printed, and
 * the method then returns null.
 */
package jp.gartador.zipangu.common.method;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.zipangu.R;

public class CommonCrypt {

    public CommonCrypt(Activity activity){
        this.context = activity;
    }
    private Context context = null;
    public CommonCrypt(Context context){
        // プラットフォームなどない限り、Contextを使う
        this.context = context;
    }


/**************************************************************************************
 * 基本的な変数定義
 */
    // 暗号化で利用する秘密鍵
    private int KEY_LENGTH = 128;
    private SecretKeySpec SECRET_KEY = null;
    private final String SECRET_KEY_TMP = "ABCDEFGHIJKLMNOP";

    /********************************************************************
     * ■generate_key
     * 【内容】
     *  暗号化処理に使う鍵を生成し、セットする
     */
    public void generate_key(Context context){
        // 【ポイント】
        // 一度生成したキーはpaletteアプリ内においては生成しない
        String PREF_KEY = context.getResources().getString(R.string.pref_key) + "_"+   context.getResources().getString(R.string.pallet_app_id);
        SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        String SECRET_KEY_STR = pref.getString("SECRET_KEY", null);
        // Only the first call, when nothing is stored yet, generates a key. Later calls from any
        // instance decode the stored key, so data encrypted with type 1 stays readable across
        // launches.
        if(SECRET_KEY_STR == null){
            try {
                // 暗号化アルゴリズムを設定する。
                KeyGenerator generator = KeyGenerator.getInstance("AES");

                // とりあえず乱数発生させる
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");

                // 使用する鍵の大きさを設定
                generator.init(KEY_LENGTH, random);

                // 鍵生成
                SECRET_KEY = (SecretKeySpec)generator.generateKey();

                // 登録
                String crypt_key = Base64.encodeToString(SECRET_KEY.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                // Saved with NO_WRAP and URL_SAFE. The else branch decodes with the same flags,
                // and the two must match.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("SECRET_KEY", crypt_key);
                // apply() writes to disk asynchronously, but SECRET_KEY is already set in memory
                // and usable at once.
                editor.apply();
            } catch (NoSuchAlgorithmException e) {
                // If AES or SHA1PRNG is unavailable, SECRET_KEY stays null. Type-1 encrypt and
                // decrypt then fail when the cipher is initialized and return null.
                e.printStackTrace();
            }
        }else{
            byte[] crypt_key = Base64.decode(SECRET_KEY_STR, Base64.NO_WRAP | Base64.URL_SAFE);
            // Rebuilds the key from the stored bytes, which are 16 bytes for a 128-bit key.
            SECRET_KEY = new SecretKeySpec(crypt_key, "AES");
        }
    }


/***********************************************************************************
 * 暗号化処理を行う
 * 暗号化したい値を渡すと、指定した種類の鍵で暗号化した、バイト文字列で返す
 *
 *
 **/
    public byte[] encrypt(Object in){
        // Defaults to type 1, the stored random key.
        return encrypt(in, 1);
    }


    public byte[] encrypt(Object in, int type){
        if(SECRET_KEY == null){
            generate_key(context);
        }
        // いろいろと設定して返す
        byte[] keySrc = SECRET_KEY_TMP.getBytes();
        SecretKeySpec key = new SecretKeySpec(keySrc, "AES");
        // Any type other than 1 keeps the key built from SECRET_KEY_TMP.
        if(type == 1){
            key = SECRET_KEY;
        }
        byte[] encrypted = null;
        try {
            // "AES" with no mode or padding uses the provider's default transformation. decrypt
            // uses the same string, so output from one can be read by the other.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // The value's toString() is turned into bytes with the platform default charset before
            // encryption.
            encrypted = cipher.doFinal(in.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }
    public byte[] decrypt(byte[] out){
        return decrypt(out, 1);
    }
    public byte[] decrypt(byte[] out, int type){
        if(SECRET_KEY == null){
            generate_key(context);
        }
        // 秘密鍵を取得に行く
        byte[] keySrc = SECRET_KEY_TMP.getBytes();
        SecretKeySpec key = new SecretKeySpec(keySrc, "AES");
        if(type== 1){
            key = SECRET_KEY;
        }
        byte[] decrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // doFinal first runs here for logging, so a wrong key or a padding error throws before
            // decrypted is assigned, and the method returns null.
            Log.d("TE", cipher.doFinal(out).toString());
            decrypted = cipher.doFinal(out);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;

    }
}
