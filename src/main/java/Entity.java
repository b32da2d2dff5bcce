import javax.microedition.lcdui.Graphics;

/**
 * يسمح هذا الكائن بخصائص بيئية مهمة واتجاهات على عناصر اللعبة كلها
 */
public final class Entity {

    public int spriteIndex;
    private byte state;
    /**
     * Short positions keep world coordinates within -32768..32767.
     */
    public short posX;
    public short posY;
    public byte actionType;
    public boolean active;
    public boolean visible;
    /**
     * منشئ الصنف وظيفته الأساسية هي بناء الكائنات وتوزيع قيمها
     */
    public Entity() {
        // New entities start active and visible; setPosition supplies position, type and sprite.
        this.active = true;
        this.state = 0;
        this.visible = true;
    }
    /**
     * يقوم بعمليه رسم
     * @param g - يمرر الرسومي
     * @param cameraX -إزاحة الخريطة على المحور الأفقي
     * @param cameraY -إزاحة الخريطة على المحور العمودي
     */
    public final void draw(final Graphics g,
                           final int cameraX,
                           final int cameraY) {
        if (this.visible) {
            final int screenX = this.posX - cameraX;
            final int screenY = this.posY - cameraY;
            // spriteIndex must be a valid index into LevelManager.objectAnimations; subtracting
            // the camera turns world coordinates into screen coordinates.
            LevelManager.objectAnimations[this.spriteIndex].paint(g, screenX, screenY);
        }
    }
    /**
     * يعيد عرض العنصر
     * @return عرض العنصر
     */
    public final int getSpriteWidth() {
        // Width comes from the shared animation, so every entity using this spriteIndex reports
        // the same value.
        return LevelManager.objectAnimations[this.spriteIndex].loadedWidth;
    }
    /**
     * يقوم بتحديد خصائص اللعبة كلها
     * @param actionType - نوع العنصر
     * @param posX -إحداثي على المحور الأفقي
     * @param posY -إحداثي على المحور العمودي
     * @param spriteIndex -مؤشر يدل موقع العنصر المرسوم
     * @return true دائماً
     */
    public final boolean setPosition(final byte actionType,
                                     final short posX,
                                     final short posY,
                                     final int spriteIndex) {
        this.posX = posX;
        this.posY = posY;
        this.actionType = actionType;
        this.spriteIndex = spriteIndex;
        // Always returns true, so callers cannot tell anything from the result.
        return true;
    }
    /**
     * يحدد طبيعة العنصر المراد رسمه
     * @param state -يحدد حالة العنصر
     */
    public final void setState(final byte state) {
        if (this.state != state) {
            this.state = state;
        }
    }
}
