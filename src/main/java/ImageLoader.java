/**
 * Tracks up to 256 named resources, images or sounds, in parallel arrays indexed by registration
 * order. Resources are registered first and then loaded one per loadNext call in that same order,
 * so loaded entries always form the prefix up to loadedCount. getProgress can therefore report a
 * percentage between calls. Images are loaded through GameImage.load and fetched by name with
 * getImage; sounds are handed to the sound player under their id. resetNeeded and compact together
 * drop loaded resources that were not registered again since the last reset.
 */
class ImageLoader
{
    FeatureFlags[] names = new FeatureFlags[256];
    GameImage[] images = new GameImage[256];
    int[] types = new int[256]; // 1 = image, 2 = sound
    int[] soundIds = new int[256];
    /**
     * Set on every registration; compact keeps only entries with this flag and clears it on them.
     */
    boolean[] needed = new boolean[256];
    int count;
    int loadedCount;
    public ImageLoader()
    {
    }
    void registerImage(String name)
    {
        registerResource(name, 1, -1);
    }
    void registerSound(String name, int soundId)
    {
        registerResource(name, 2, soundId);
    }
    /**
     * Registering an existing name only marks it needed again and keeps its original type and
     * sound id.
     */
    void registerResource(String resourceName, int resourceType, int soundId)
    {
        // The capacity check comes before the duplicate search, so with 256 entries even a known
        // name is refused.
        if (count >= 256)
        {
            GameScreen.logError("Too many images registered for FGResLoader");
            return;
        }
        for (int i = 0; i < count; i++)
        {
            if (names[i].equalsText(resourceName))
            {
                needed[i] = true;
                return;
            }
        }
        names[count] = new FeatureFlags();
        names[count].setText(resourceName);
        images[count] = null;
        types[count] = resourceType;
        soundIds[count] = soundId;
        needed[count] = true;
        count++;
    }
    boolean isRegistered(String name)
    {
        for (int i = 0; i < count; i++)
        {
            if (names[i].equalsText(name))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Example: base "f", extension ".png", padDigits true and zeroBased false register f01.png to
     * f09.png and then f10.png for a count of 10.
     */
    void registerNumberedImages(String nameBase, String extension, int count, boolean padDigits, boolean zeroBased)
    {
        for (int i = 0; i < count; i++)
        {
            int number = i;
            if (!zeroBased)
            {
                number++;
            }
            FeatureFlags fileName = new FeatureFlags();
            fileName.append(nameBase);
            if (padDigits && (number < 10))
            {
                fileName.append("0");
            }
            fileName.appendInt(number);
            fileName.append(extension);
            registerImage(fileName.getText());
        }
    }
    /**
     * Builds the name the same way as registerNumberedImages, so both calls need the same
     * padDigits and zeroBased for the names to agree.
     */
    GameImage getNumberedImage(String nameBase, String extension, int index, boolean padDigits, boolean zeroBased)
    {
        int number = index;
        if (!zeroBased)
        {
            number++;
        }
        FeatureFlags fileName = new FeatureFlags();
        fileName.append(nameBase);
        if (padDigits && (number < 10))
        {
            fileName.append("0");
        }
        fileName.appendInt(number);
        fileName.append(extension);
        return getImage(fileName.getText());
    }
    /**
     * Matches image entries only. A registered image not yet loaded gives null without an error,
     * while an unregistered name is logged.
     */
    public GameImage getImage(String name)
    {
        for (int i = 0; i < count; i++)
        {
            if ((names[i].equalsText(name)) && (types[i] == 1))
            {
                return images[i];
            }
        }
        FeatureFlags message = new FeatureFlags();
        message.setText("FGResLoader.getImage >>> requested image not registered:");
        message.append(name);
        GameScreen.logError(message.getText());
        return null;
    }
    /**
     * Loads the entry at loadedCount, so resources load strictly in registration order; does
     * nothing once all are loaded.
     */
    void loadNext()
    {
        if (loadedCount >= count)
        {
            return;
        }
        if (types[loadedCount] == 1)
        {
            images[loadedCount] = GameImage.load(names[loadedCount].getText());
        }
        else
        {
            // Sounds have no image and are passed to the sound player under their sound id.
            images[loadedCount] = null;
            GameScreen.getInstance().getSoundPlayer().playFile(names[loadedCount].getText(), soundIds[loadedCount]);
        }
        loadedCount++;
    }
    int getTotalCount()
    {
        return count;
    }
    int getLoadedCount()
    {
        return loadedCount;
    }
    boolean isComplete()
    {
        if (count <= loadedCount)
        {
            return true;
        }
        return false;
    }
    void loadAll()
    {
        while (!isComplete())
        {
            loadNext();
        }
    }
    /**
     * barWidth is not used; the result is a percentage. Example: 3 of 12 loaded gives 25, and it
     * is 0 when nothing is registered.
     */
    int getProgress(int barWidth)
    {
        int percentage = 0;
        if (getTotalCount() == 0)
        {
            return 0;
        }
        percentage = (100 * getLoadedCount()) / getTotalCount();
        if (percentage < 0)
        {
            percentage = 0;
        }
        if (percentage > 100)
        {
            percentage = 100;
        }
        return percentage;
    }
    /**
     * Only entries below loadedCount are cleared; later entries keep their needed flag.
     */
    public void resetNeeded()
    {
        for (int i = 0; i < loadedCount; i++)
        {
            needed[i] = false;
        }
    }
    // Drops every resource not marked as needed and packs the rest to the front
    public void compact()
    {
        if (loadedCount == 0)
        {
            return;
        }
        // Example: with count 5, loadedCount 3 and entries 1 and 3 not needed, count becomes 3 and
        // loadedCount 2.
        int keptCount = 0;
        int newLoaded = 0;
        for (int idx = 0; idx < count; idx++)
        {
            if (needed[idx])
            {
                keptCount++;
                // Loaded entries form the prefix below loadedCount and kept entries stay in order,
                // so counting the kept loaded ones gives the new loadedCount.
                if (idx < loadedCount)
                {
                    newLoaded++;
                }
                continue;
            }
            if (types[idx] == 2)
            {
                // A dropped sound is removed from the sound player; a dropped image just loses its
                // reference here.
                GameScreen.getInstance().getSoundPlayer().removeSound(soundIds[idx]);
            }
            else
                if (types[idx] == 1)
                {
                    images[idx] = null;
                }
        }
        // The kept entries are gathered into temporary arrays and then copied back to the front.
        // Slots past keptCount keep stale data but lie beyond count.
        FeatureFlags[] kNames = new FeatureFlags[keptCount];
        GameImage[] kImages = new GameImage[keptCount];
        int[] kTypes = new int[keptCount];
        int[] kSoundIds = new int[keptCount];
        int write = 0;
        for (int read = 0; read < count; read++)
        {
            if (needed[read])
            {
                kNames[write] = new FeatureFlags();
                kNames[write].copyFrom(names[read]);
                kImages[write] = images[read];
                kTypes[write] = types[read];
                kSoundIds[write] = soundIds[read];
                write++;
            }
        }
        for (int k = 0; k < keptCount; k++)
        {
            names[k].copyFrom(kNames[k]);
            images[k] = kImages[k];
            types[k] = kTypes[k];
            soundIds[k] = kSoundIds[k];
            // Kept entries leave with needed cleared, so each must be registered again before the
            // next compact to stay.
            needed[k] = false;
        }
        loadedCount = newLoaded;
        count = keptCount;
    }
}
