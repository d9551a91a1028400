package com.game.match.master.puzzle.board.tile.saga;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.game.match.master.puzzle.board.tile.saga";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.22";
}
