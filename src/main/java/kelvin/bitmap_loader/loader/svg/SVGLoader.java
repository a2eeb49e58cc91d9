/*
 * Supplies an SVG to the drawers; FileSVGLoader reads one from a file.
 */
package kelvin.bitmap_loader.loader.svg;

import com.caverock.androidsvg.SVG;

public interface SVGLoader {
    SVG getNewSVG();
}
