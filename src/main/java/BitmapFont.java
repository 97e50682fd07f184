/**
 * Draws text from one shared glyph image and measures and wraps it using per-glyph advances. The
 * constructor turns the advance list into cumulative start offsets inside that image. It also
 * builds a table from character code to glyph index, which every draw, measure and wrap call
 * consults. Characters with no entry are skipped. Drawing, measuring and wrapping all subtract
 * letterSpacing per glyph, so setSpacing changes all three alike. drawAligned moves the start x by
 * the measured width and then runs the same drawing loop.
 */
public final class BitmapFont {
    // 私有成員變數
    private byte[] advances;      // 每個字元的前進距離 (寬度)
    private short[] offsets;      // 每個字元的圖片偏移量
    private byte glyphHeight;     // 字型高度
    private short imageBase;      // 圖片資源的起始索引
    /**
     * Subtracted from each advance, so a negative value such as -1 widens every step by one pixel.
     */
    private int letterSpacing;    // 字距調整 (Tracking)
    private short[] charToIndex;  // ASCII 值到索引的映射表
    private boolean fixedWidth;   // 是否為固定寬度 (目前邏輯始終為 false)
    
    // 構造函數
    public BitmapFont(short spriteStartIndex, byte[] widths, byte height, char[] glyphMap) {
        imageBase = spriteStartIndex;
        advances = widths;
        glyphHeight = height;
        
        // 計算字元的 X 軸偏移量
        offsets = new short[advances.length];
        // Each glyph starts where the previous one ends, and offsets[0] stays 0. Widths {3,5,4}
        // give offsets {0,3,8}.
        for (int i = 1; i < advances.length; i++) {
            offsets[i] += offsets[i - 1] + advances[i - 1];
        }
        
        // 建立 ASCII 查找表
        char maxChar = glyphMap[0];
        for (int i = 1; i < glyphMap.length; i++) {
            if (maxChar < glyphMap[i]) {
                maxChar = glyphMap[i];
            }
        }
        charToIndex = new short[maxChar + 1];
        
        for (int i = 0; i < charToIndex.length; i++) {
            charToIndex[i] = -1; // 預設為不支援
            for (int k = 0; k < glyphMap.length; k++) {
                if (i == glyphMap[k]) {
                    charToIndex[i] = (short) k; // 建立映射
                    break;
                }
            }
        }
    }
    
    /**
     * 繪製字串
     */
    public final void drawString(Renderer canvas, int x, int y, String text) {
        drawChars(canvas, x, y, text.toCharArray(), 0, text.length());
    }

    /**
     * 繪製字元陣列
     */
    private void drawChars(Renderer canvas, int x, int y, char[] text, int offset, int length) {
        canvas.resetClip();
        int currentX = x;
        
        for (int i = offset; i < length; i++) {
            // 檢查字元是否存在於查找表中
            if (text[i] < charToIndex.length && charToIndex[text[i]] != -1) {
                if (fixedWidth) {
                    // 固定寬度繪製 (備用邏輯)
                    canvas.drawImage(imageBase + charToIndex[text[i]], currentX, y);
                } else {
                    // 繪製 Region (當前使用的邏輯)
                    // 參數: 圖片基礎索引, X, Y, 寬度, 高度, 裁切X偏移, 裁切Y偏移
                    canvas.drawImageRegion(imageBase, currentX, y, 
                        advances[charToIndex[text[i]]], 
                        glyphHeight, 
                        -offsets[charToIndex[text[i]]], 
                        0);
                }
                
                // 移動 X 座標 (寬度 - 字距調整)
                currentX += advances[charToIndex[text[i]]] - letterSpacing;
            }
        }
        
        canvas.resetClip();
    }
    
    /**
     * 繪製對齊文字
     * @param alignment 0=Left, 1=Center, 2=Right
     */
    public final void drawAligned(Renderer canvas, int x, int y, String text, byte alignment) {
        drawAlignedChars(canvas, x, y, text.toCharArray(), 0, text.length(), alignment);
    }
    
    private void drawAlignedChars(Renderer canvas, int x, int y, char[] text, int offset, int length, byte alignment) {
        // Centering moves the start left by half the measured width, rounded down by integer
        // division, so a width of 9 shifts x by 4. Alignment values other than 1 and 2 draw from x
        // unchanged.
        switch (alignment) {
            case 1: // 置中
                x -= measureRange(text, offset, length) / 2;
                break;
            case 2: // 靠右
                x -= measureRange(text, offset, length);
                break;
            case 0: // 靠左 (預設)
            default:
                break;
        }
        drawChars(canvas, x, y, text, offset, length);
    }
    
    // --- 測量與輔助方法 ---
    
    private int charWidth(char c) {
        // Returns 0 for characters the font cannot draw, so they add no width when measuring or
        // wrapping.
        if (c < charToIndex.length && charToIndex[c] != -1) {
            return advances[charToIndex[c]];
        }
        return 0;
    }
    
    private int measureChars(char[] text) {
        return measureRange(text, 0, text.length);
    }
    
    private int measureRange(char[] text, int offset, int length) {
        int totalWidth = 0;
        for (int i = offset; i < length + offset; i++) {
            int w;
            if ((w = charWidth(text[i])) != -1) {
                totalWidth += w;
            }
        }
        // The shown callers pass the whole array, so text.length - 1 is the number of gaps between
        // glyphs. With widths 3 and 5 and spacing -1, "AB" measures 8 + 1 = 9.
        if (text.length > 0) {
            totalWidth -= (text.length - 1) * letterSpacing;
        }
        return totalWidth;
    }
    
    public final int stringWidth(String text) {
        return measureChars(text.toCharArray());
    }
    
    public final int getHeight() {
        return glyphHeight;
    }
    
    /**
     * 文字自動換行
     * @return 返回分段後的字串陣列
     */
    public final String[] wrapText(char[] text, int maxWidth) {
        // The caller's array is changed in place: each '\n' becomes a space that stays at the end
        // of its line. breakPoints holds exclusive end indexes, and there can be no more breaks
        // than characters, which bounds its size.
        int[] breakPoints = new int[text.length]; // 存儲換行位置
        int breakCount = 0;
        int start = 0;
        
        while (start < text.length) {
            int lineWidth = 0;
            int lastSpace = 0;
            int end = start;
            
            while (end < text.length) {
                if (text[end] == 10) { // 換行符 '\n'
                    text[end] = ' '; // 替換為空格，後續裁切
                    breakPoints[breakCount++] = end + 1;
                    start = end + 1;
                    break;
                } else {
                    lineWidth += charWidth(text[end]) - letterSpacing;
                    if (lineWidth <= maxWidth) {
                        if (text[end] == ' ') {
                            lastSpace = end;
                        }
                        end++;
                    } else {
                        // 尋找最後一個空格進行斷行
                        if (lastSpace > start) {
                            breakPoints[breakCount++] = lastSpace + 1;
                            start = lastSpace + 1;
                            break;
                        }
                        
                        // 如果該行無空格(長單字)，則強制在當前位置斷行
                        if (end == start) end++; // 至少放入一個字元
                        breakPoints[breakCount++] = end;
                        start = end;
                        break;
                    }
                }
            }
            
            if (end == text.length) {
                break;
            }
        }
        
        // The remainder that fit is closed here. A text ending in '\n' leaves start at
        // text.length, so no empty last line is added, and empty input yields an empty array.
        if (start != text.length) {
            breakPoints[breakCount++] = text.length;
        }
        
        // 將換行點轉換為字串陣列
        String[] result = new String[breakCount];
        int startIdx = 0;
        for (int i = 0; i < breakCount; i++) {
            int endIdx = breakPoints[i];
            result[i] = new String(text, startIdx, endIdx - startIdx);
            startIdx = endIdx;
        }
        return result;
    }

    public final void setSpacing(int spacing) {
        letterSpacing = spacing;
    }
}
