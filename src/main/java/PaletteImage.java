import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A PNG resource whose colours can be swapped before the image is made: each mapColor pair turns
 * every pixel of one 0xRRGGBB colour into another, keeping the pixel's alpha.
 */
public class PaletteImage {
    /**
     * The whole resource, read once; build decodes it again on each call.
     */
    byte[] data;
    // the PNG starts here; some resources carry bytes before the signature
    int offset;
    /**
     * Colour pairs, parallel arrays: from[k] is turned into to[k] for k < count.
     */
    int[] from = new int[8];
    int[] to = new int[8];
    int count;

    public static PaletteImage load(String path) throws Exception {
        InputStream in = PaletteImage.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // Reads until end of stream, since read returns -1 there.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        PaletteImage p = new PaletteImage();
        p.data = out.toByteArray();
        // 0x89 'P' 'N' 'G'
        for (int i = 0; i + 3 < p.data.length; i++) {
            if ((p.data[i] & 0xFF) == 0x89 && p.data[i + 1] == 'P' && p.data[i + 2] == 'N' && p.data[i + 3] == 'G') {
                p.offset = i;
                break;
            }
        }
        return p;
    }

    public void mapColor(int fromRgb, int toRgb) {
        // Doubles when full, 8 to 16 and so on; earlier pairs keep their order.
        if (this.count == this.from.length) {
            int[] f = new int[this.count * 2];
            int[] t = new int[this.count * 2];
            System.arraycopy(this.from, 0, f, 0, this.count);
            System.arraycopy(this.to, 0, t, 0, this.count);
            this.from = f;
            this.to = t;
        }
        // Only the RGB part of each argument is kept; alpha always comes from the pixel.
        this.from[this.count] = fromRgb & 0xFFFFFF;
        this.to[this.count] = toRgb & 0xFFFFFF;
        this.count++;
    }

    public Image build() {
        Image img = Image.createImage(this.data, this.offset, this.data.length - this.offset);
        // With no pairs, the image is returned as decoded.
        if (this.count == 0) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // Drops the reference so the decoded image can be collected while the pixel copy is
        // mapped.
        img = null;
        for (int i = 0; i < px.length; i++) {
            int rgb = px[i] & 0xFFFFFF;
            // the first matching pair wins, so one pixel is mapped at most once
            for (int k = 0; k < this.count; k++) {
                if (rgb == this.from[k]) {
                    // For example, 0x80FF0000 with the pair 0xFF0000 to 0x00FF00 becomes
                    // 0x8000FF00.
                    px[i] = (px[i] & 0xFF000000) | this.to[k];
                    break;
                }
            }
        }
        // processAlpha is true, so the alpha kept above takes effect.
        return Image.createRGBImage(px, w, h, true);
    }
}
