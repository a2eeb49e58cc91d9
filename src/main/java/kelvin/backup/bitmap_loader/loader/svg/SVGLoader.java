/*
 * Contract for any source that supplies an SVG object on request.
 */
package kelvin.backup.bitmap_loader.loader.svg;

import com.caverock.androidsvg.SVG;

public interface SVGLoader {

    SVG getNewSVG();

}
