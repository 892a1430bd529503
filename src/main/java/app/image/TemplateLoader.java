/*
 * Reads a text asset from the templates folder into one string.
 */
package app.image;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateLoader {

    public static String loadTemplate(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open("templates/" + fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped, so lines are joined directly: a file with lines "a" and
                // "b" gives "ab".
                stringBuilder.append(line);
            }
            reader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
