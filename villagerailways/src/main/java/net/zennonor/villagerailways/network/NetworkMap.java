/*
 * Draws a picture of the planner within {@code radius} blocks of {@code center} and saves it as a
 * PNG. It keeps villages whose center lies in the square and links with any segment touching it.
 * It then scales the longer side to fit the image and paints in layers, so each later layer covers
 * the earlier ones: background, sampled ocean, village footprints, named obstacles, links coloured
 * by trunk and status, and finally village dots with coordinate labels.
 */
package net.zennonor.villagerailways.network;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/** Renders the planner state: villages, real footprints, ocean, obstacles, and planned routes. */
public final class NetworkMap {
    /**
     * The longest image side in pixels, border included: the scale maps the view onto MAX_SIZE
     * minus both borders.
     */
    private static final int MAX_SIZE = 1600;
    private static final int BORDER = 40; // pixels
    private static final Color BACKGROUND = new Color(0xF4F1EA);
    private static final Color OCEAN = new Color(0xB9D4E8);
    private static final Color FOOTPRINT = new Color(0xC9C2B4);
    private static final Color VILLAGE = new Color(0xF28C28);
    private static final Color PLANNED = new Color(0x202020);
    private static final Color BUILT = new Color(0x2E7D32);
    private static final Color TRUNK_BUILT = new Color(0x4A148C);
    private static final Color TRUNK_PLANNED = new Color(0xAB47BC);
    private static final Color OBSTACLE = new Color(0xD64545);
    private static final Color OBSTACLE_LABEL = new Color(0x9E2B2B);
    private static final Color LABEL = new Color(0x555555);

    private NetworkMap() {
    }

    /**
     * Queried once per sample square, at the square's corner block.
     */
    @FunctionalInterface
    public interface OceanTest {
        boolean isOcean(int x, int z);
    }

    public record Obstacle(String name, int minX, int minZ, int maxX, int maxZ) {
    }

    @FunctionalInterface
    public interface ObstacleSource {
        /**
         * Called once, with the view square only, not the border band around it.
         */
        List<Obstacle> obstaclesIn(int minX, int minZ, int maxX, int maxZ);
    }

    public static Path write(NetworkPlanner planner, Point center, int radius, OceanTest ocean,
                             ObstacleSource obstacles, Path file) throws IOException {
        int minX = center.x() - radius;
        int minZ = center.z() - radius;
        int maxX = center.x() + radius;
        int maxZ = center.z() + radius;
        Box area = new Box(minX, minZ, maxX, maxZ);
        List<Village> villages = planner.villages().stream()
                .filter(village -> area.touches(village.center(), village.center(), 0)).toList();
        // A link is drawn if the bounding box of any one segment overlaps the view; the whole path
        // is then drawn, even the parts outside.
        List<Link> links = planner.links().stream().filter(link -> {
            for (int i = 1; i < link.path().size(); i++) {
                if (area.touches(link.path().get(i - 1), link.path().get(i), 0)) return true;
            }
            return false;
        }).toList();
        // Pixels per block. For example, a radius of 500 gives a span of 1000 blocks and (1600 -
        // 80) / 1000 = 1.52.
        double scale = (MAX_SIZE - 2 * BORDER) / (double) Math.max(maxX - minX, maxZ - minZ);
        int width = (int) ((maxX - minX) * scale) + 2 * BORDER;
        int height = (int) ((maxZ - minZ) * scale) + 2 * BORDER;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, height);
        g.setColor(OCEAN);
        // The ocean sample step in blocks is at least 16, and large enough that a square is about
        // four pixels or more; at a scale of 0.1 that is 40 blocks.
        int cell = Math.max(16, (int) Math.ceil(4.0 / scale));
        // Sampling reaches BORDER / scale blocks past the view on each side, so the ocean also
        // fills the border band.
        for (int x = minX - (int) (BORDER / scale); x <= maxX + BORDER / scale; x += cell) {
            for (int z = minZ - (int) (BORDER / scale); z <= maxZ + BORDER / scale; z += cell) {
                if (ocean.isOcean(x, z)) {
                    int left = px(x, minX, scale);
                    int top = px(z, minZ, scale);
                    // The far edges come from the next square's pixel position, not a fixed size,
                    // so rounding leaves no gaps between neighbouring squares.
                    int right = px(x + cell, minX, scale);
                    int bottom = px(z + cell, minZ, scale);
                    g.fillRect(left, top, right - left, bottom - top);
                }
            }
        }
        g.setColor(FOOTPRINT);
        for (Village village : villages) {
            int x = px(village.minX(), minX, scale);
            int y = px(village.minZ(), minZ, scale);
            // A width and height of at least 2 pixels keeps very small footprints visible.
            g.fillRect(x, y, Math.max(2, px(village.maxX(), minX, scale) - x), Math.max(2, px(village.maxZ(), minZ, scale) - y));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        for (Obstacle obstacle : obstacles.obstaclesIn(minX, minZ, maxX, maxZ)) {
            int x = px(obstacle.minX(), minX, scale);
            int y = px(obstacle.minZ(), minZ, scale);
            g.setColor(OBSTACLE);
            g.fillRect(x, y, Math.max(3, px(obstacle.maxX(), minX, scale) - x), Math.max(3, px(obstacle.maxZ(), minZ, scale) - y));
            g.setColor(OBSTACLE_LABEL);
            g.drawString(obstacle.name().replace("minecraft:", ""), x + 5, y + 12);
        }
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Link link : links) {
            boolean built = link.status() == Link.Status.BUILT;
            // BLOCKED links are drawn like PLANNED ones; only BUILT gets the darker colour.
            g.setColor(link.trunk() ? (built ? TRUNK_BUILT : TRUNK_PLANNED) : (built ? BUILT : PLANNED));
            List<Point> path = link.path();
            for (int i = 1; i < path.size(); i++) {
                g.drawLine(px(path.get(i - 1).x(), minX, scale), px(path.get(i - 1).z(), minZ, scale),
                        px(path.get(i).x(), minX, scale), px(path.get(i).z(), minZ, scale));
            }
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        for (Village village : villages) {
            int x = px(village.center().x(), minX, scale);
            int y = px(village.center().z(), minZ, scale);
            g.setColor(VILLAGE);
            g.fillOval(x - 7, y - 7, 14, 14);
            g.setColor(LABEL);
            g.drawString(village.center().x() + ", " + village.center().z(), x + 9, y - 6);
        }
        // The graphics are released before the image is encoded.
        g.dispose();
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /**
     * Maps a block coordinate on either axis to a pixel. For example, min + 100 at a scale of 1.52
     * gives 152 + 40 = 192.
     */
    private static int px(int block, int min, double scale) {
        return (int) Math.round((block - min) * scale) + BORDER;
    }
}
