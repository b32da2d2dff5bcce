import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * لدى هذا الصنف القدرة لرسم جزء من صورة أي تقليص جزء من صورة مع طولها
 */

public final class ClippedSprite {

    /**
     * Width in pixels of the window cut from the image; draw trims it at the right screen edge.
     */
    public int width;
    public int clipHeight;
    public Image image;
    public int offsetX;
    public int offsetY;
    /**
     * هو المنشأ المسؤل لبناء وتوزيع عناصر الصنف والتي تعتبر يطبيعتها إحداثيات وأبعاد لصورة اللعبة
     * @param offsetX -إزاحة الصورة على المستوى الأفقي
     * @param offsetY -إزاحة الصورة على المستوى العمودي
     * @param width -قيمة طول الصورة
     * @param clipHeight -قيمة الارتفاع بالبيكسلات للصورة
     * @param image -الصورة المراد تقليصها
     */
    public ClippedSprite(final int offsetX,
                         final int offsetY,
                         final int width,
                         final int clipHeight,
                         final Image image) {
        this.image = image;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.clipHeight = clipHeight;
    }
    //تحرر مصدر اللعبة من كائنات الصور
    public final void releaseImage() {
        // After this call draw has no image to paint until a new one is assigned.
        this.image = null;
    }
    /**
     * يحدد حجم الصورة ويرسمها
     * @param g -يحمل صفات الرسم الخاصة باللعبة
     * @param posX -إحداثي على المحور الأفقي
     * @param posY -إحداثي على المحور العمودي
     */
    public final void draw(final Graphics g, final int posX, final int posY) {
        int drawWidth = width;
        // Trims the window so the clip never runs past the right screen edge; screenWidth 240,
        // posX 200, width 60 gives drawWidth 40.
        if (posX + drawWidth >= GameView.screenWidth) {
            drawWidth = GameView.screenWidth - posX;
        }
        // Zero or less means posX is at or beyond the screen width, so nothing is drawn.
        if (drawWidth <= 0) {
            return;
        }
        // The clip is left set after the call; callers that need a wider clip must reset it.
        g.setClip(posX, posY, drawWidth, clipHeight);
        final int offsetX = this.offsetX;
        final int offsetY = this.offsetY;
        // Shifting the image back by the offset puts the image area at (offsetX, offsetY) under
        // the clip window; 20 is TOP | LEFT.
        g.drawImage(image, posX - offsetX, posY - offsetY, 20);
    }
}
