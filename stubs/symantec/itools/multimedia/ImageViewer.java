// Stand-in for Symantec's ImageViewer from the Visual Cafe component library, which no registry
// serves: only the members MahJongg calls. It shows the image at a URL.
package symantec.itools.multimedia;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyVetoException;
import java.net.URL;

public class ImageViewer extends Canvas {
    private Image image;

    public void setImageURL(URL url) throws PropertyVetoException {
        image = getToolkit().getImage(url);
        repaint();
    }

    public void paint(Graphics g) {
        if (image != null)
            g.drawImage(image, 0, 0, this);
    }
}
