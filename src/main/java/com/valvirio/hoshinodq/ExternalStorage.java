/*
 * Reads and writes UTF-8 text files under the external storage root. The FixPath variants build a
 * hidden folder and file name from an MD5 hash of the package name, so SaveTextFixPath and
 * LoadTextFixPath in the same app use one path. Failures are only printed, and they give null on
 * load or nothing on save.
 */
package com.valvirio.hoshinodq;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;

public class ExternalStorage {

    /**
     * Returns the hex MD5 of source's UTF-8 bytes, or null on error. BigInteger drops leading
     * zeros, so a digest whose first byte is 0x0a gives 31 digits instead of 32.
     */
    private static String GetHash(String source){

        String retval = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] digest = md5.digest(source.getBytes("UTF-8"));
            BigInteger bigInt = new BigInteger(1, digest);
            retval = bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }

    public static String LoadText(String folder, String filename){
        if(folder == null){
            return null;
        }

        // folder is joined directly to filename, so it must end with "/"; the FixPath callers add
        // it.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + folder + filename;

        File file = new File(path);

        try {
            FileInputStream fileInputStream =new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferReader = new BufferedReader(inputStreamReader);

            String retval = "";
            String line;
            Boolean lineFlag = true;

            // Lines are rejoined with CRLF whatever terminators the file used, and no separator
            // follows the last line: lines "a" and "b" give "a\r\nb", and an empty file gives "".
            while((line = bufferReader.readLine()) != null){
                if(lineFlag) {
                    retval = line;
                } else {
                    retval = retval + "\r\n";

                    retval = retval + line;
                }

                lineFlag = false;
            }

            bufferReader.close();
            inputStreamReader.close();
            fileInputStream.close();

            return retval;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String LoadTextFixPath(Activity activity){
        // With hash h the file read is <root>/.h/.h, a dot-prefixed folder holding a file of the
        // same name.
        String folderName = "." + GetHash(activity.getPackageName());

        return LoadText(folderName + "/", folderName);
    }

    public static void SaveText(String folder, String filename, String value){
        if(folder == null){
            return;
        }

        String path = Environment.getExternalStorageDirectory().getPath() + "/" + folder + filename;

        File file = new File(path);
        File folderFile = file.getParentFile();

        // mkdir creates only the last folder level and its result is ignored; if the folder is
        // missing, opening the stream fails and the error is printed.
        folderFile.mkdir();

        try {
            // false truncates the file, so each save replaces the whole file.
            FileOutputStream fileOutputStream =new FileOutputStream(file, false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            PrintWriter writePrintWriter = new PrintWriter(outputStreamWriter);

            // print adds no line break, so text without CR or LF reads back unchanged, while any
            // line breaks inside it come back as CRLF.
            writePrintWriter.print(value);

            writePrintWriter.close();
            outputStreamWriter.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void SaveTextFixPath(Activity activity, String value){
        String folderName = "." + GetHash(activity.getPackageName());

        // Same path as LoadTextFixPath, so this overwrites what that method reads.
        SaveText(folderName + "/", folderName, value);
    }
}
