package com.calteto.maroc.fm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import station.StationServer;

/** Starts the station stand-in on the port the arrays name, serving a folder of tone files. */
final class Station {
    static final int PORT = 18742;
    static final String[] FILES = {"morning-show.wav", "episode-1.wav", "episode-2.wav"};
    static File folder;

    static StationServer start() throws IOException {
        folder = Files.createTempDirectory("station").toFile();
        for (String name : FILES) {
            Files.copy(Paths.get("src/main/assets/Audio70992/tone.wav"), new File(folder, name).toPath());
        }
        StationServer server = new StationServer(PORT, folder);
        server.start();
        return server;
    }

    /** Adds an audio file to the folder, so the feed gets one more episode. */
    static void add(String name) throws IOException {
        Files.copy(new File(folder, FILES[0]).toPath(), new File(folder, name).toPath());
    }
}
