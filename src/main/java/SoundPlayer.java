/*
 * Plays game sound. playEffect uses system alerts if useAlertSounds is set, else tones if
 * useToneSounds is set, and else the queue of MMAPI players built from loaded wave or MIDI data.
 * Unless both flags are set, sounds queue by id and init starts a background thread. playEffect
 * only stores a command and argument under lock, and the thread polls every 100 ms to run
 * startSound or stopCurrent under that lock. current is the entry last started. With preloading,
 * entries keep raw bytes, and a player is created at each start and closed at each stop.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer implements Runnable {

    /**
     * Both alert types stay INFO unless init maps a configured value to another type.
     */
    static AlertType alertPrimary = AlertType.INFO;
    static AlertType alertSecondary = AlertType.INFO;
    /**
     * Entries added by queueSound. Ids may repeat, and findSound returns the earliest match.
     */
    Vector queue = new Vector();
    SoundEntry current;
    Thread thread;
    /**
     * -1 idle, 0 start commandArg, 1 stop current, 3 end the thread. Writers hold lock apart from
     * init; run checks for -1 without it.
     */
    private byte command;
    private int commandArg;
    public static final Object lock = new Object();
    private boolean enabled = true;
    public String status;
    public String lastError;
    private boolean preloadData;

    class SoundEntry {

        public Player player;
        public int id;
        public byte type;
        DataBuffer data;
    }

    public SoundPlayer() {
        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            preloadData = GameScreen.preloadSounds;
        }
    }

    public void init() {
        if (GameScreen.useAlertSounds) {
            // Config values 1 to 5 map to INFO, WARNING, ERROR, ALARM and CONFIRMATION. Other
            // values keep the current type.
            switch (GameScreen.primaryAlertType) {
                case 1:
                    alertPrimary = AlertType.INFO;
                    break;

                case 2:
                    alertPrimary = AlertType.WARNING;
                    break;

                case 3:
                    alertPrimary = AlertType.ERROR;
                    break;

                case 4:
                    alertPrimary = AlertType.ALARM;
                    break;

                case 5:
                    alertPrimary = AlertType.CONFIRMATION;

                default:
                    break;
            }
            switch (GameScreen.secondaryAlertType) {
                case 1:
                    alertSecondary = AlertType.INFO;
                    break;

                case 2:
                    alertSecondary = AlertType.WARNING;
                    break;

                case 3:
                    alertSecondary = AlertType.ERROR;
                    break;

                case 4:
                    alertSecondary = AlertType.ALARM;
                    break;

                case 5:
                    alertSecondary = AlertType.CONFIRMATION;

                default:
                    break;
            }
        }

        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            // command is set to idle before the thread starts, so its first pass only sleeps.
            command = -1;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stops the current sound and asks the thread to return on its next pass.
     */
    public void shutdown() {
        synchronized (lock) {
            stopCurrent();
            command = 3;
        }
    }

    public void playFile(String path, int id) {
        FeatureFlags name;
        DataBuffer data;
        int type;
        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            name = new FeatureFlags(path);
            data = GameScreen.getInstance().getFileStore().loadFile(name.getText());
            if (data == null) {
            } else {
                // The type comes from a substring anywhere in the path: ".wav" gives 0, ".mid"
                // gives 1, anything else -1. A file that fails to load queues nothing and reports
                // nothing.
                if (name.indexOfText(new FeatureFlags(".wav")) != -1) {
                    type = 0;
                } else if (name.indexOfText(new FeatureFlags(".mid")) == -1) {
                    queueSound(data, id, (byte) -1);
                    return;
                } else {
                    type = 1;
                }
                queueSound(data, id, (byte) type);
            }
        }
    }

    /**
     * Without preloading the player is created here; with preloading only the data is kept. If
     * creation fails, status holds the exception text and nothing is queued; otherwise status
     * stays "np". Any type but 0 is treated as MIDI.
     */
    public void queueSound(DataBuffer data, int id, byte type) {
        SoundEntry soundentry;
        String s;
        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            soundentry = new SoundEntry();
            soundentry.type = type;
            soundentry.id = id;
            status = "np";
            try {
                s = "audio/midi";
                if (soundentry.type == 0) {
                    s = "audio/x-wav";
                }
                if (preloadData) {
                    soundentry.player = null;
                    soundentry.data = data;
                } else {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data.bytes);
                    soundentry.player = Manager.createPlayer(new DataInputStream(bytearrayinputstream), s);
                    soundentry.data = null;
                }
            } catch (Exception exception) {
                status = exception.toString();
                return;
            }
            queue.addElement(soundentry);
        }

    }

    public void removeSound(int id) {
        SoundEntry soundentry;
        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            soundentry = findSound(id);
            if (soundentry == null) {
            } else {
                if (current == soundentry) {
                    // The stop runs under lock so it cannot interleave with the thread starting or
                    // stopping a sound.
                    synchronized (lock) {
                        stopCurrent();
                        current = null;
                    }
                }
                queue.removeElement(soundentry);
            }
        }
    }

    /**
     * Clamps note to the configured range, raises duration to the minimum and lowers volume to the
     * maximum. With maxToneNote 80, note 95 plays as 80. Tone errors are ignored.
     */
    static void playTone(int note, int duration, int volume) {
        if (note > GameScreen.maxToneNote) {
            note = GameScreen.maxToneNote;
        }
        if (note < GameScreen.minToneNote) {
            note = GameScreen.minToneNote;
        }
        if (duration < GameScreen.minToneDuration) {
            duration = GameScreen.minToneDuration;
        }
        if (volume > GameScreen.maxToneVolume) {
            volume = GameScreen.maxToneVolume;
        }
        try {
            Manager.playTone(note, duration, volume);
        } catch (Exception exception) {
        }
    }

    public void playEffect(int id) {
        if (GameScreen.useAlertSounds) {
            // Even ids use the primary alert or note 40 for 200 ms at volume 80. Odd ids use the
            // secondary alert or note 50 for 120 ms at volume 70.
            if (id % 2 == 0) {
                alertPrimary.playSound(Display.getDisplay(FGApp.app));
            } else {
                alertSecondary.playSound(Display.getDisplay(FGApp.app));
            }
            return;
        }
        if (GameScreen.useToneSounds) {
            if (id % 2 == 0) {
                playTone(40, 200, 80);
            } else {
                playTone(50, 120, 70);
            }
            return;
        }
        // Id 1 needs musicEnabled and ids 2 to 12 need effectsEnabled; other ids always pass.
        if (id == 1 && !GameScreen.musicEnabled) {
            return;
        }
        if (id >= 2 && id <= 12 && !GameScreen.effectsEnabled) {
            return;
        }
        // Only the latest request survives: a second call before the thread's next pass overwrites
        // command and commandArg.
        synchronized (lock) {
            command = 0;
            commandArg = id;
        }
    }

    public void requestStopAll() {
        synchronized (lock) {
            command = 1;
        }
    }

    private SoundEntry findSound(int id) {
        SoundEntry soundentry;
        int j;
        if (!GameScreen.useAlertSounds || !GameScreen.useToneSounds) {
            j = 0;
            while (j < queue.size()) {
                soundentry = (SoundEntry) queue.elementAt(j);
                if (soundentry.id == id) {
                } else {
                    j++;
                    continue;
                }
                return soundentry;
            }

        }
        return null;
    }

    /**
     * Sleeps in 100 ms steps while idle; otherwise handles one command under lock and resets to
     * idle. An unrecognised command value is simply cleared.
     */
    public void run() {
        while (true) {
            if (command == -1) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (Exception ignoredexception) {
                }
                continue;
            }
            synchronized (lock) {

                switch (command) {
                    case 0:
                        startSound(commandArg);
                        break;

                    case 1:
                        stopCurrent();
                        break;

                    case 3:
                        return;
                }
                command = -1;
                commandArg = -1;
            }
        }
    }

    /**
     * Runs on the command thread with lock held. It stops what is playing, then starts the entry
     * with this id, unless disabled or the id is not queued. lastError holds "np" on success or
     * the exception text.
     */
    public void startSound(int id) {
        VolumeControl volumecontrol;
        lastError = "np";
        try {
            stopCurrent();
            if (!enabled) {
                return;
            }

            SoundEntry soundentry = findSound(id);
            if (soundentry == null) {
                return;
            }
            current = soundentry;
            if (soundentry == null) {
                return;
            }
            if (preloadData) {
                // When preloading, the player is made here, as wave for type 0 and MIDI otherwise.
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(soundentry.data.bytes);
                soundentry.player = Manager.createPlayer(new DataInputStream(bytearrayinputstream), soundentry.type == 0 ? "audio/x-wav" : "audio/midi");
            }
            if (GameScreen.prefetchPlayer) {
                soundentry.player.prefetch();
            }
            if (GameScreen.realizePlayer) {
                soundentry.player.realize();
            }
            // The REALIZED state of the MMAPI Player must be reached (prefetched is past it)
            // before volume controls are looked up.
            if (GameScreen.setPlayerVolume && soundentry.player.getState() >= Player.REALIZED) {
                volumecontrol = (VolumeControl) soundentry.player.getControl("javax.microedition.media.control.VolumeControl");
                if (volumecontrol != null) {
                    volumecontrol.setLevel(GameScreen.playerVolume);
                }
            }
            soundentry.player.start();
        } catch (Exception exception) {
            lastError = exception.toString();
        }
    }

    /**
     * Exceptions are swallowed and current is not cleared, so a later stop targets the same entry
     * again.
     */
    public void stopCurrent() {
        try {
            if (current != null) {
                current.player.stop();
                if (GameScreen.deallocateOnStop) {
                    current.player.deallocate();
                }
                if (preloadData) {
                    // A player that was made when started is closed and dropped so the next start
                    // makes a new one.
                    current.player.close();
                    current.player = null;
                }
            }
        } catch (Exception ignoredexception) {
        }
    }

    /**
     * Turning sound off asks the thread to stop the current sound; turning it on starts nothing.
     */
    public void setEnabled(boolean flag) {
        if (enabled && !flag) {
            requestStopAll();
        }
        enabled = flag;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
