/*
 * Rewrites an SVG map so that each path with an id and a fill carries a facility id as its fill
 * colour, making a rendered pixel's colour identify a facility. First every such path is
 * recoloured with its index in document order. The SVG is then rendered around each facility's
 * logo point, and the centre pixel's colour gives back the path that was hit. Finally the fills
 * are rewritten to the matched facility id, or to white. A separate byte-stream overload copies a
 * file while dropping what lies between each "<path" and the next "/>".
 */
package rock.loader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import brabenia.wherami.dataapi.db.table.server.Facility;

public class ClickLoader {
    /**
     * White paint clears the buffer before each render, so a point no path covers reads 0xFFFFFF,
     * which falls outside the index list unless there are that many paths.
     */
    private static final Paint BUFFER_BITMAP_PAINT = new Paint();

    static {
        BUFFER_BITMAP_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);
        BUFFER_BITMAP_PAINT.setColor(Color.WHITE);
    }

    /**
     * Three pixels square, so after the canvas is translated by (1 - x, 1 - y) the target point
     * lands on the centre pixel (1, 1).
     */
    private static final int BUFFER_BITMAP_SIZE = 3;
    //only check <path (tag_start) and /> (tag_end)
    //and id="" (tag_start_id)
    //and fill:#""; (tag_start_color) where "" (tag_end_color)
    private static final byte[]
            tagStartPath = "<path".getBytes(),
            tagEndPath = "/>".getBytes(),
            tagStartId = "id=\"".getBytes(),
            tagEndId = "\"".getBytes(),
            tagStartColor = "fill:#".getBytes(),
            tagEndColor = ";".getBytes();


    /**
     * tag <g> is not handled (only correct when index is just within path)
     */
    public static void generateClickSVG(File in, File clickSVGOutput) {
        // Each loop turn copies output up to and including the next "<path", then reads through
        // the next "/>" into a discarded buffer. When no further "<path" is found, the loop stops
        // after copying the tail.
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(in));
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(clickSVGOutput));
            ByteArrayOutputStream ignore = new ByteArrayOutputStream();
            while (copyUntilBytes(inputStream, outputStream, tagStartPath)) {
                copyUntilBytes(inputStream, ignore, tagEndPath);
            }
            inputStream.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies bytes up to and including the first match of untilBytes, returning true on a match
     * and false at end of stream. A buffer of the pattern's length is filled first; if it does not
     * match, the buffer becomes a ring of the last n bytes. For example, with "/>" on "ab/>", the
     * first fill is "ab", then '/' overwrites slot 0 and '>' overwrites slot 1, and the ring read
     * from the head gives "/>".
     */
    private static boolean copyUntilBytes(InputStream inputStream, OutputStream outputStream, byte[] untilBytes) throws IOException {
        byte[] bytesBuffer = new byte[untilBytes.length];
        int bytesBufferIndex = 0;
        int canReadBytes;
        // read may return fewer bytes than asked for, so the loop keeps reading until the buffer
        // is full or the stream ends.
        while ((canReadBytes = inputStream.read(bytesBuffer, bytesBufferIndex, untilBytes.length - bytesBufferIndex)) != -1) {
            bytesBufferIndex += canReadBytes;
            if (bytesBufferIndex == untilBytes.length) {
                break;
            }
        }
        if (bytesBufferIndex > 0) {
            outputStream.write(bytesBuffer, 0, bytesBufferIndex);
        }
        // The stream ended first: the bytes read have already been written, and no match is
        // possible.
        if (bytesBufferIndex < untilBytes.length) {
            return false;
        }
        if (Arrays.equals(bytesBuffer, untilBytes)) {
            return true;
        } else {
            // bytesBuffer is used as a ring buffer holding the last untilBytes.length bytes read
            int nowHeadIndex = 0;
            while (true) {
                if ((canReadBytes = inputStream.read(bytesBuffer, nowHeadIndex, 1)) != -1) {
                    if (canReadBytes != 0) {
                        outputStream.write(bytesBuffer, nowHeadIndex, 1);
                        // After the increment the head points at the oldest byte, which is where
                        // the last n bytes start in order.
                        nowHeadIndex = ++nowHeadIndex % untilBytes.length;
                        if (bytesBuffer[nowHeadIndex] == untilBytes[0]) {
                            int nextIndex = (nowHeadIndex + 1) % untilBytes.length;
                            int nowIndex = 1;
                            while (nowIndex < untilBytes.length) {
                                if (bytesBuffer[nextIndex] != untilBytes[nowIndex]) {
                                    break;
                                }
                                nextIndex = ++nextIndex % untilBytes.length;
                                ++nowIndex;
                            }
                            if (nowIndex == untilBytes.length) {
                                return true;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and creates the output's parent directories before writing.
     * One small bitmap is shared by all probes and recycled afterwards.
     */
    public static void generateClickSVG(File in, File out, List<Facility> facs) {
        try {
            HashMap<String, Integer> svgPathToFacId = new HashMap<>();

            String rawSVG = Files.toString(in, Charset.forName("UTF-8"));
            ArrayList<String> idList = new ArrayList<>();
            rawSVG = initSVGWithIds(rawSVG, idList);
            Bitmap bitmap = Bitmap.createBitmap(BUFFER_BITMAP_SIZE, BUFFER_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
            SVG svg = SVG.getFromString(rawSVG);
            for (Facility fac : facs) {
                float x = fac.getLogoLocX();
                float y = fac.getLogoLocY();
                String id = getSVGPathFromPosition(bitmap, svg, x, y, idList);
                if (id != null) {
                    //Duplicate, change it to null, but here is -1
                    svgPathToFacId.put(id, svgPathToFacId.containsKey(id) ? -1 : fac.getId().intValue());
                }
            }
            bitmap.recycle();

            rawSVG = replaceSVGWithFacilityIds(rawSVG, svgPathToFacId);

            out.getParentFile().mkdirs();
            Files.write(rawSVG, out, Charset.forName("UTF-8"));
        } catch (IOException e) {
            // On failure the error is only printed and the method returns normally.
            e.printStackTrace();
        } catch (SVGParseException e) {
            e.printStackTrace();
        }
    }

    public static int getColorCode(SVG svg, float x, float y) {
        return getColorCode(null, svg, x, y);
    }

    /**
     * Clears the bitmap to white, shifts the canvas so SVG point (x, y) lands on the centre pixel,
     * renders, and returns that pixel's RGB; for example, a path recoloured to 00002A yields 42. A
     * bitmap created here is recycled, while a passed-in one is left for reuse.
     */
    private static int getColorCode(Bitmap bitmap, SVG svg, float x, float y) {
        boolean useLocalBitmap = bitmap == null;
        if (useLocalBitmap) {
            bitmap = Bitmap.createBitmap(BUFFER_BITMAP_SIZE, BUFFER_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);

        canvas.save();
        canvas.drawRect(0, 0, BUFFER_BITMAP_SIZE, BUFFER_BITMAP_SIZE, BUFFER_BITMAP_PAINT);
        canvas.translate(1 - x, 1 - y);
        svg.renderToCanvas(canvas);
        canvas.restore();

        // Masking drops alpha, so the result lies between 0 and 0xFFFFFF and is never negative.
        int color = bitmap.getPixel(BUFFER_BITMAP_SIZE / 2, BUFFER_BITMAP_SIZE / 2) & 0xffffff;
        if (useLocalBitmap) {
            bitmap.recycle();
        }
        return color;
    }

    private static String getSVGPathFromPosition(Bitmap bitmap, SVG svg, float x, float y, ArrayList<String> idList) {
        int colorCode = getColorCode(bitmap, svg, x, y);
        // A colour outside the index range, such as the white background, means no path was hit.
        return (colorCode < 0 || colorCode >= idList.size()) ? null : idList.get(colorCode);
    }

    /**
     * Sets each path's fill to its facility id as six hex digits, so 1234 becomes 0004D2. Paths
     * with no entry, or with -1, get FFFFFF.
     */
    private static String replaceSVGWithFacilityIds(String rawSVG, HashMap<String, Integer> svgPathToFacId) {
        int nowIndex = 0;
        int[] pathRange;
        while ((pathRange = getCenterContent(rawSVG, nowIndex, "<path", "/>")) != null) {
            int[] idRange = getCenterContent(rawSVG, pathRange[0], "id=\"", "\"");
            int[] colorRange = getCenterContent(rawSVG, pathRange[0], "fill:#", ";");
            // The id and fill must both end before this path's "/>", so attributes of a later
            // element are not taken for this path.
            if (idRange != null && colorRange != null && idRange[1] <= pathRange[1] && colorRange[1] <= pathRange[1]) {
                Integer facId = svgPathToFacId.get(rawSVG.substring(idRange[0], idRange[1]));
                String color = (facId == null || facId < 0) ? "FFFFFF" : String.format("%06X", facId & 0xFFFFFF);
                StringBuilder builder = new StringBuilder();
                builder.append(rawSVG.substring(0, colorRange[0]));
                builder.append(color);
                if (colorRange[1] < rawSVG.length()) {
                    builder.append(rawSVG.substring(colorRange[1]));
                }
                rawSVG = builder.toString();
            }
            nowIndex = pathRange[1];
        }
        return rawSVG;
    }

    /**
     * Gives each qualifying path a fill equal to its position in outIdList and records its id
     * there; for example, the third such path gets 000002.
     */
    private static String initSVGWithIds(String rawSVG, ArrayList<String> outIdList) {
        int nowIndex = 0;
        int[] pathRange;
        while ((pathRange = getCenterContent(rawSVG, nowIndex, "<path", "/>")) != null) {
            int[] idRange = getCenterContent(rawSVG, pathRange[0], "id=\"", "\"");
            int[] colorRange = getCenterContent(rawSVG, pathRange[0], "fill:#", ";");
            if (idRange != null && colorRange != null && idRange[1] <= pathRange[1] && colorRange[1] <= pathRange[1]) {
                String svgPath = rawSVG.substring(idRange[0], idRange[1]);
                String color = String.format("%06X", outIdList.size() & 0xFFFFFF);
                outIdList.add(svgPath);
                StringBuilder builder = new StringBuilder();
                builder.append(rawSVG.substring(0, colorRange[0]));
                builder.append(color);
                if (colorRange[1] < rawSVG.length()) {
                    builder.append(rawSVG.substring(colorRange[1]));
                }
                rawSVG = builder.toString();
            }
            nowIndex = pathRange[1];
        }
        return rawSVG;
    }

    /**
     * @param text source
     * @param leftOfIndex index to start searching from
     * @param startTag  if not found, return null
     * @param endTag if not found, tail = text.length()
     * @return start and end index of the content between the tags
     */
    private static int[] getCenterContent(String text, int leftOfIndex, String startTag, String endTag) {
        // The returned start is just after startTag and the end is where endTag begins, so
        // substring(start, end) is the content between them.
        int headIndex = text.indexOf(startTag, leftOfIndex);
        if (headIndex >= 0) {
            headIndex = headIndex + startTag.length();
            int tailIndex = text.indexOf(endTag, headIndex);
            return tailIndex >= 0 ? new int[]{headIndex, tailIndex} : new int[]{headIndex, text.length()};
        } else {
            return null;
        }
    }
}
