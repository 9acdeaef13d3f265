/*
 * Renders a solved line's side view into a PNG. The image is a fixed 1600 pixels wide, and its
 * height follows the vertical range of the plan. First the range is found from ground, track and
 * water heights and padded. Then columns are stretched across the width, and each one gets corner
 * shading, water and ground as bars filled up from the bottom edge. The track is drawn last as
 * coloured segments, then the labels. Every block height goes through y to become a pixel row.
 */
package net.zennonor.villagerailways.profile;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draws a planned line's vertical profile as a PNG: terrain, water, shaded corner
 * columns, and the track coloured by {@link Section}.
 */
public final class ProfileMap {
    private static final int WIDTH = 1600;
    private static final int BORDER = 40;
    private static final int VERTICAL_SCALE = 4;

    private static final Color BACKGROUND = new Color(0xF4F1EA);
    private static final Color GROUND = new Color(0xB59B7C);
    private static final Color WATER = new Color(0x8FBCE0);
    private static final Color CORNER = new Color(0xCCCCCC);
    private static final Map<Section, Color> SECTION_COLORS = Map.of(
            Section.FLAT, new Color(0x202020),
            Section.FILL, new Color(0x8D6E63),
            Section.BRIDGE, new Color(0x1E88E5),
            Section.TRENCH, new Color(0xF28C28),
            Section.TUNNEL, new Color(0x8E24AA),
            Section.TUBE, new Color(0x26A69A));

    private ProfileMap() {}

    /** Writes the image for {@code plan} to {@code file} and returns the file. */
    public static Path write(TrackPlan plan, String title, Path file) throws IOException {
        int n = plan.length();
        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;
        for (int x = 0; x < n; x++) {
            // Water is left out of the minimum because a water surface is recorded only when it
            // lies above the ground, and DRY columns would drag the minimum far down.
            yMin = Math.min(yMin, Math.min(plan.ground()[x], plan.track()[x]));
            yMax = Math.max(yMax, Math.max(Math.max(plan.ground()[x], plan.track()[x]), plan.water()[x]));
        }
        // Margin of 4 blocks below and 6 above; the axis labels subtract it again to show the real
        // range.
        yMin -= 4;
        yMax += 6;
        // Pixels per column, e.g. 780 columns give 1520 / 780, about 1.95.
        double scale = (double) (WIDTH - 2 * BORDER) / n;
        // E.g. yMin 60 and yMax 90 give 30 * 4 + 80 = 200 pixels.
        int height = (yMax - yMin) * VERTICAL_SCALE + 2 * BORDER;
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, WIDTH, height);

        int bottom = height - BORDER;
        for (int x = 0; x < n; x++) {
            int left = BORDER + (int) (x * scale);
            // Keeps each column at least one pixel wide once there are more than 1520 columns.
            int right = Math.max(left + 1, BORDER + (int) ((x + 1) * scale));
            if (plan.corner()[x]) {
                g.setColor(CORNER);
                // Drawn first so water and ground paint over the lower part of the shading.
                g.fillRect(left, BORDER, right - left, bottom - BORDER);
            }
            if (plan.water()[x] != HeightProfile.DRY) {
                g.setColor(WATER);
                int waterTop = y(plan.water()[x], yMin, bottom);
                g.fillRect(left, waterTop, right - left, bottom - waterTop);
            }
            g.setColor(GROUND);
            int groundTop = y(plan.ground()[x], yMin, bottom);
            g.fillRect(left, groundTop, right - left, bottom - groundTop);
        }

        g.setStroke(new BasicStroke(3f));
        for (int x = 1; x < n; x++) {
            // The segment from column x-1 to x takes column x's section, so sections[0] is never
            // drawn.
            g.setColor(SECTION_COLORS.get(plan.sections()[x]));
            g.drawLine(BORDER + (int) ((x - 1) * scale), y(plan.track()[x - 1], yMin, bottom),
                    BORDER + (int) (x * scale), y(plan.track()[x], yMin, bottom));
        }

        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        g.drawString(title + "   (heights x" + VERTICAL_SCALE + ")", BORDER, 22);
        g.drawString("y " + (yMax - 6), 4, y(yMax - 6, yMin, bottom));
        g.drawString("y " + (yMin + 4), 4, y(yMin + 4, yMin, bottom));
        g.dispose();

        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /**
     * Maps a block height to a pixel row, 4 rows per block upward from bottom; height yMin lands
     * exactly on bottom.
     */
    private static int y(int height, int yMin, int bottom) {
        return bottom - (height - yMin) * VERTICAL_SCALE;
    }
}
