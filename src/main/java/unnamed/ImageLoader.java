/*
 * Loads an image resource by path; on any failure it prints the path and the stack trace, then
 * returns a blank 2x2 image instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("读取图片出错,path:").append(path).toString());
            ex.printStackTrace();
            return Image.createImage(2, 2);
        }
    }
}
