/*
 * Loads a packed archive of named byte blobs from the classpath and serves them as bytes or
 * images. The constructor reads the whole file, decodes it with ByteCodec.decode and fills a
 * Hashtable with one entry per name. getBytes decodes an entry a second time on request, and
 * getImage builds an image from those bytes or, for names not in the pack, from a classpath
 * resource.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourcePack
{

    private Hashtable resources;

    public ResourcePack(String fname)
    {
        resources = new Hashtable();
        // An IOException stops parsing and is only printed, keeping the entries read so far.
        try
        {
            InputStream is = getClass().getResourceAsStream(fname);
            byte data[] = ImageUtil.readAllBytes(is);
            is.close();
            data = ByteCodec.decode(data);
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bai);

            // entry count, then name / length / data per entry
            int count = dis.readInt();
            for (int i = 0; i < count; i++)
            {
                String resName = dis.readUTF();
                int dataLen = dis.readInt();
                System.out.println((new StringBuffer())
                                   .append("resName = ").append(resName)
                                   .append(", data len = ").append(dataLen).toString());
                byte resData[] = new byte[dataLen];
                dis.read(resData, 0, dataLen);
                resources.put(resName, resData);
            }

            dis.close();
            bai.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final boolean contains(String resName)
    {
        return resources.containsKey(resName);
    }

    public final byte[] getBytes(String resName)
    {
        System.out.println((new StringBuffer()).append("getBytes(), resName:")
                           .append(resName).toString());
        if (resources.containsKey(resName))
        {
            byte bytes[] = (byte[]) resources.get(resName);
            try
            {
                // Entries stay encoded in the table; if decoding fails the stored bytes are
                // returned as they are.
                return ByteCodec.decode(bytes);
            }
            catch (IOException ex)
            {
                return bytes;
            }
        }
        else
        {
            // Names not in the pack give null.
            return null;
        }
    }

    public final Image getImage(String resName)
    {
        if (resources.containsKey(resName))
        {
            byte bytes[] = getBytes(resName);
            return Image.createImage(bytes, 0, bytes.length);
        }
        Image filePicture = null;
        try {
        filePicture = Image.createImage(resName);
        }catch(Exception e){
            e.printStackTrace();
            // A resource that cannot be loaded yields a blank 2×2 mutable image rather than null.
            filePicture = Image.createImage(2,2);
        }
        return filePicture;
    }
}
