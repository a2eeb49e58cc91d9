/*
 * Parses an SVG from a file path on each call, returning null when the file is missing or parsing
 * fails.
 */
package kelvin.bitmap_loader.loader.svg;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileSVGLoader implements SVGLoader {
    private String mFileName;

    public FileSVGLoader(String fileName) {
        mFileName = fileName;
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

        // The finally block closes the stream whether parsing succeeds or throws; a close failure
        // is only printed.
        try {
            return SVG.getFromInputStream(inputStream);
        } catch (SVGParseException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
