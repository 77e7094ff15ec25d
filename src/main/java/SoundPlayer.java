/*
 * Wraps a media player built from a class resource of the given MIME type. Construction loads and
 * realizes it, then applies the stored volume. Playback and reset both rebuild the player when
 * needed and reapply that volume.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer
{
    Player player;
    String mimeType;
    String resourcePath;
    /**
     * Kept here so each rebuilt player gets the same level.
     */
    int volume=100;

    SoundPlayer(String resourcePath, String mimeType) throws Exception
    {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;

        load();

        setVolume(volume);
    }

    void load() throws Exception
    {
        // The resource stream is opened anew on every load, so a closed player can be replaced.
        player=Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), mimeType);
        try
        {
            player.realize();
        }
        catch(Exception e)
        {
            // Releases the failed player before the error reaches the caller.
            player.close();
            throw e;
        }
    }

    public void play() throws Exception
    {
        try
        {         
            player.start();
        }
        catch(Exception e)
        {
            // On a failed start, the player is rebuilt with its volume and started once more; a
            // second failure propagates.
            player.close();
            load();
            setVolume(volume);
            player.start();
        }
    }

    public void reset() throws Exception
    {
        // A prefetched or started player is rebuilt
        if(player.getState()>=Player.PREFETCHED)
        {
            // A fresh player starts from the beginning of the sound.
            player.close();
            try
            {
                load();
            }
            catch(IOException e)
            {

            }
            setVolume(volume);
        }
    }

    void setVolume(int vol)
    {
        try
        {
            // Stored before the control lookup, so later rebuilds reuse it even if that lookup
            // fails.
            volume=vol;
            ((VolumeControl)player.getControl("VolumeControl")).setLevel(volume);
        }
        catch(Exception e){}
    }
}
