/*
 * Opens the file at a path and parses it into a new SVG object on each call. It returns null when
 * the file cannot be opened or parsing throws SVGParseException. The stream is closed in a finally
 * block whichever way parsing ends.
 */
package kelvin.backup.bitmap_loader.loader.svg;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSVGLoader implements SVGLoader {

    private String mFileName;

    public FileSVGLoader(String fileName) {
        this.mFileName = fileName;
    }

    @Override
    public SVG getNewSVG() {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(mFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        try {
            return SVG.getFromInputStream(inputStream);
        } catch (SVGParseException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an SVGParseException, since a successful parse returns from inside
        // the try.
        return null;
    }
}
