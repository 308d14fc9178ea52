package com.dalvotec.mabthon;

// Stand-in for the player's side, which is not among these files: only the two calls the playlist
// manager makes, keeping track of the playlist the player plays.
public class AudioService {
    private static Playlist playlist;

    // A loaded playlist becomes the one the player plays.
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    // The expanded playlist replaces the original as the one the player plays.
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
