package com.dalvotec.mabthon;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A playlist: its id, title and metadata, and its tracks. PlaylistLoader reads and writes it as JSON
// in the app's private files; PlaylistExpander builds one from arrays of tracks.
public class Playlist {
    public String id;
    public String title;
    public String album;
    public String artist;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist() {
    }

    // The playlist a loader read.
    public Playlist(PlaylistLoader loader, Context context) {
        final JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        album = json.optString("album");
        artist = json.optString("artist");
        description = json.optString("description");
        artwork = json.optString("artwork");
        final JSONArray jsonTracks = json.optJSONArray("tracks");
        for (int i = 0; jsonTracks != null && i < jsonTracks.length(); i++) {
            final JSONObject track = jsonTracks.optJSONObject(i);
            if (track != null)
                tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("trackType")));
        }
    }

    // Loads a playlist from a file, or saves one to a file. The playlist manager sets state to
    // CANCELLED from the main thread while load runs on its worker thread.
    public static class PlaylistLoader {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile TaskState state = TaskState.PENDING;
        long savedTime;     // When the playlist file was saved.
        private JSONObject json;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        // Throws FileNotFoundException where there is no such file. Content that can't be parsed
        // leaves the state FAILED; a cancel stops the reading and the state stays CANCELLED.
        public void load(Context context, String filename) throws IOException {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                if (state == TaskState.PENDING)
                    state = TaskState.RUNNING;
                final StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                savedTime = json.getLong("savedTime");
                if (!isCancelled())
                    state = TaskState.FINISHED;
            }
            catch (JSONException e) {
                state = TaskState.FAILED;
            }
        }

        // Writes the playlist, saved now.
        public void save(Context context, String fileName) throws IOException {
            state = TaskState.RUNNING;
            savedTime = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                final JSONArray jsonTracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    jsonTracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("savedTime", savedTime).put("tracks", jsonTracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            state = TaskState.FINISHED;
        }
    }

    // Builds a playlist with a given id and title from arrays of tracks.
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;
        public String album;
        public String artist;
        public String description;
        public String artwork;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        // The four arrays hold one entry a track, in the same order.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        public Playlist build() {
            playlist.album = album;
            playlist.artist = artist;
            playlist.description = description;
            playlist.artwork = artwork;
            if (!isCancelled())
                state = ExpandState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
