// Stand-in for Minecraft's LevelStorageSource (the game is not available here): a world folder.
package net.minecraft.world.level.storage;

public class LevelStorageSource {
    /** An open world folder. */
    public static class LevelStorageAccess {
        private final String levelId;

        /**
         * Holds only the id in this stub; no folder is opened or locked.
         */
        public LevelStorageAccess(String levelId) {
            this.levelId = levelId;
        }

        public String getLevelId() {
            return levelId;
        }
    }
}
