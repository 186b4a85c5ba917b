// Stands in for the app's server (and WeChat's): the pictures it draws (picture codes, QR codes, WeChat
// avatars) and the QR codes it reads from photos, with java.awt (headless) and zxing core.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Images {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Characters of picture codes (no 0/O, 1/I look-alikes). */
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** 5x7 glyphs of CODE_CHARS, drawn cell by cell so no installed font is needed. */
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();

    private static void glyph(char c, String... rows) {
        GLYPHS.put(c, rows);
    }

    static {
        glyph('A', "01110", "10001", "10001", "11111", "10001", "10001", "10001");
        glyph('B', "11110", "10001", "10001", "11110", "10001", "10001", "11110");
        glyph('C', "01110", "10001", "10000", "10000", "10000", "10001", "01110");
        glyph('D', "11110", "10001", "10001", "10001", "10001", "10001", "11110");
        glyph('E', "11111", "10000", "10000", "11110", "10000", "10000", "11111");
        glyph('F', "11111", "10000", "10000", "11110", "10000", "10000", "10000");
        glyph('G', "01110", "10001", "10000", "10111", "10001", "10001", "01111");
        glyph('H', "10001", "10001", "10001", "11111", "10001", "10001", "10001");
        glyph('J', "00111", "00010", "00010", "00010", "00010", "10010", "01100");
        glyph('K', "10001", "10010", "10100", "11000", "10100", "10010", "10001");
        glyph('L', "10000", "10000", "10000", "10000", "10000", "10000", "11111");
        glyph('M', "10001", "11011", "10101", "10101", "10001", "10001", "10001");
        glyph('N', "10001", "10001", "11001", "10101", "10011", "10001", "10001");
        glyph('P', "11110", "10001", "10001", "11110", "10000", "10000", "10000");
        glyph('Q', "01110", "10001", "10001", "10001", "10101", "10010", "01101");
        glyph('R', "11110", "10001", "10001", "11110", "10100", "10010", "10001");
        glyph('S', "01111", "10000", "10000", "01110", "00001", "00001", "11110");
        glyph('T', "11111", "00100", "00100", "00100", "00100", "00100", "00100");
        glyph('U', "10001", "10001", "10001", "10001", "10001", "10001", "01110");
        glyph('V', "10001", "10001", "10001", "10001", "10001", "01010", "00100");
        glyph('W', "10001", "10001", "10001", "10101", "10101", "10101", "01010");
        glyph('X', "10001", "10001", "01010", "00100", "01010", "10001", "10001");
        glyph('Y', "10001", "10001", "01010", "00100", "00100", "00100", "00100");
        glyph('Z', "11111", "00001", "00010", "00100", "01000", "10000", "11111");
        glyph('2', "01110", "10001", "00001", "00010", "00100", "01000", "11111");
        glyph('3', "11111", "00010", "00100", "00010", "00001", "10001", "01110");
        glyph('4', "00010", "00110", "01010", "10010", "11111", "00010", "00010");
        glyph('5', "11111", "10000", "11110", "00001", "00001", "10001", "01110");
        glyph('6', "00110", "01000", "10000", "11110", "10001", "10001", "01110");
        glyph('7', "11111", "00001", "00010", "00100", "01000", "01000", "01000");
        glyph('8', "01110", "10001", "10001", "01110", "10001", "10001", "01110");
        glyph('9', "01110", "10001", "10001", "01111", "00001", "00010", "01100");
    }

    private Images() {
    }

    /** A PNG showing code (characters of CODE_CHARS) over light noise. */
    static byte[] pictureCode(String code, Random random) {
        int cell = 4;
        BufferedImage img = new BufferedImage(24 + code.length() * 28, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 244, 250));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + random.nextInt(90), 150 + random.nextInt(90), 150 + random.nextInt(90)));
            g.setStroke(new BasicStroke(1.5f));
            g.drawLine(random.nextInt(img.getWidth()), random.nextInt(img.getHeight()),
                    random.nextInt(img.getWidth()), random.nextInt(img.getHeight()));
        }
        for (int i = 0; i < code.length(); i++) {
            String[] rows = GLYPHS.get(code.charAt(i));
            g.setColor(new Color(20 + random.nextInt(100), 20 + random.nextInt(100), 60 + random.nextInt(120)));
            int x0 = 12 + i * 28 + random.nextInt(4);
            int y0 = 4 + random.nextInt(8);
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < 5; c++) {
                    if (rows[r].charAt(c) == '1') g.fillRect(x0 + c * cell, y0 + r * cell, cell, cell);
                }
            }
        }
        for (int i = 0; i < 80; i++) {
            img.setRGB(random.nextInt(img.getWidth()), random.nextInt(img.getHeight()), random.nextInt(0xffffff));
        }
        g.dispose();
        return png(img);
    }

    /** A PNG of a QR code holding text (UTF-8). */
    static byte[] qr(String text) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300, hints);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return png(img);
    }

    /** The text of the QR code in an image (JPEG, PNG...), null when none is readable. */
    static String readQr(byte[] image) {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (img == null) return null;
        int w = img.getWidth();
        int h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        for (int pass = 0; pass < 2; pass++) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(pass == 0 ? new HybridBinarizer(source) : new GlobalHistogramBinarizer(source));
                Result result = reader.decode(bitmap, hints);
                return result.getText();
            } catch (NotFoundException e) {
                reader.reset();
            }
        }
        return null;
    }

    /** A 132x132 PNG avatar whose colours follow seed (the same seed gives the same picture). */
    static byte[] avatar(String seed) {
        Random random = new Random(seed.hashCode());
        Color a = new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200));
        Color b = new Color(55 + random.nextInt(200), 55 + random.nextInt(200), 55 + random.nextInt(200));
        BufferedImage img = new BufferedImage(132, 132, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 132; y++) {
            for (int x = 0; x < 132; x++) {
                float t = (x + y) / 262f;
                int n = random.nextInt(24) - 12;
                int r = clamp((int) (a.getRed() * (1 - t) + b.getRed() * t) + n);
                int gr = clamp((int) (a.getGreen() * (1 - t) + b.getGreen() * t) + n);
                int bl = clamp((int) (a.getBlue() * (1 - t) + b.getBlue() * t) + n);
                img.setRGB(x, y, (r << 16) | (gr << 8) | bl);
            }
        }
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(255, 255, 255, 200));
        g.fillOval(41, 22, 50, 50);
        g.fillOval(21, 78, 90, 80);
        g.dispose();
        return png(img);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
