package net.zennonor.villagerailways;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;

/** Zips the complete folder of the world, session.lock excepted, before its land is opened. */
final class WorldBackup {
    /** The time stamp in the name of every backup. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private WorldBackup() {}

    /** Writes one backup of the world into the backup folder and yields its path. */
    static Path write(Path world, Path backups) throws IOException {
        String name = world.getFileName().toString();
        Files.createDirectories(backups);
        // The stamp is to the second, so two backups of one world in the same second share a name,
        // and the later one overwrites the earlier.
        Path file = backups.resolve(LocalDateTime.now().format(STAMP) + "_" + name + ".zip");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(world)) {
            // The lock file is held by the running server.
            files = walk.filter(Files::isRegularFile)
                    .filter(path -> !path.getFileName().toString().equals("session.lock")).toList();
        }
        try (var zip = new java.util.zip.ZipOutputStream(
                new java.io.BufferedOutputStream(Files.newOutputStream(file)))) {
            for (Path path : files) {
                // ZIP entry names need '/' whatever the platform separator.
                String entry = world.relativize(path).toString().replace(File.separatorChar, '/');
                // Entries sit under the world's folder name, so unzipping recreates that folder.
                zip.putNextEntry(new java.util.zip.ZipEntry(name + "/" + entry));
                Files.copy(path, zip);
                zip.closeEntry();
            }
        }
        return file;
    }
}
