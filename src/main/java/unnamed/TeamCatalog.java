package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Enemy teams from /text/team: members and positions, background, music, the no-escape flag and
 * the battle events. Each call reads the file again up to the wanted team; for an unknown team
 * loadTeamSpec gives null and loadTriggers an empty list.
 */
public final class TeamCatalog
{
    private static TeamCatalog catalog;

    /**
     * One shared instance, created on first use. It keeps no other state, so every call reopens
     * the file.
     */
    public static TeamCatalog instance()
    {
        if(catalog == null)
            catalog = new TeamCatalog();
        return catalog;
    }

    /**
     * Element 0 is {count, id,x,y, id,x,y...} (y from the top of the battle band), element 1 the
     * background image name, element 2 the music name and element 3 the no-escape flag (Boolean).
     */
    public Vector loadTeamSpec(int team)
    {
        // The stream is positioned right after the team's id.
        DataInputStream in = openTeam(team);
        if(in == null)
            return null;
        Vector spec = new Vector();
        try
        {
            int count = in.readByte();
            // For example, count 2 gives length 7: {2, id0,x0,y0, id1,x1,y1}.
            int ai[] = new int[1 + 3 * count];
            ai[0] = count;
            for(int i = 0; i < count; i++)
            {
                // An int id and two shorts make 8 bytes per member, the same 8 bytes skipSpec
                // passes over as two ints.
                ai[3 * i + 1] = in.readInt();
                ai[3 * i + 2] = in.readShort();
                ai[3 * i + 3] = in.readShort();
            }

            spec.addElement(ai);
            spec.addElement(in.readUTF());
            spec.addElement(in.readUTF());
            spec.addElement(new Boolean(in.readBoolean()));
        }
        catch(IOException ioexception)
        {
            System.err.println("team read err!!");
            ioexception.printStackTrace();
        }
        close(in);
        return spec;
    }

    /**
     * The team's triggers, each with its event commands; must run after BattleScene.current is
     * set, since every EventCommand binds to it.
     */
    public Vector loadTriggers(int team)
    {
        DataInputStream in = openTeam(team);
        Vector triggers = new Vector();
        if(in == null)
            return triggers;
        try
        {
            // The spec has no length, so it must be read through to reach the triggers.
            skipSpec(in);
            readTriggers(in, triggers);
        }
        catch(IOException ioexception)
        {
            System.err.println("team trigger read err!!");
            ioexception.printStackTrace();
        }
        close(in);
        return triggers;
    }

    /**
     * A byte count of triggers, each five ints (the Trigger's conditions) and a byte count of
     * event commands; they are added to triggers as they are read.
     */
    private static void readTriggers(DataInputStream in, Vector triggers)
        throws IOException
    {
        // Counts are signed bytes. A negative count reads no triggers.
        int n = in.readByte();
        for(int i = 0; i < n; i++)
        {
            // Java evaluates arguments left to right, so the five ints reach the constructor in
            // file order.
            Trigger trigger = new Trigger(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
            int events = in.readByte();
            for(int j = 0; j < events; j++)
                trigger.addEvent(readEvent(in));

            triggers.addElement(trigger);
        }

    }

    /**
     * One EventCommand record: the slot byte, then the fields that slot's method reads, in the
     * order given below.
     */
    private static EventCommand readEvent(DataInputStream in)
        throws IOException
    {
        // Each slot must read exactly the fields written for it. Records carry no length, so one
        // extra or missing read shifts every later event and team.
        EventCommand cmd = new EventCommand(in.readByte());
        switch(cmd.slot)
        {
            case 1: // message
                cmd.message = in.readUTF();
                break;
            case 2: // music
                cmd.soundName = in.readUTF();
                cmd.soundMuted = in.readBoolean();
                cmd.fadeOutOld = in.readBoolean();
                cmd.fadeIn = in.readBoolean();
                break;
            case 3: // background image
                cmd.backgroundName = in.readUTF();
                break;
            case 4: // party stat
                cmd.roleId = in.readInt();
                cmd.attrType = in.readByte();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 5: // party status
                cmd.applyToAll = in.readBoolean();
                cmd.roleId = in.readInt();
                cmd.effectId = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 6: // party HP
                cmd.applyToAll = in.readBoolean();
                cmd.roleId = in.readInt();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                cmd.allowZero = in.readBoolean();
                break;
            case 7: // party MP
                cmd.applyToAll = in.readBoolean();
                cmd.roleId = in.readInt();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 8: // transform an enemy into another monster
                cmd.targetIndex = in.readByte();
                cmd.monsterId = in.readInt();
                break;
            case 9: // replace a party member's equipment slot
                cmd.roleId = in.readInt();
                cmd.equipSlot = in.readByte();
                cmd.equipId = in.readInt();
                break;
            case 10: // enemy HP
                cmd.applyToAll = in.readBoolean();
                cmd.targetIndex = in.readByte();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                cmd.allowZero = in.readBoolean();
                break;
            case 11: // enemy MP
                cmd.applyToAll = in.readBoolean();
                cmd.targetIndex = in.readByte();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 12: // party member skill
                cmd.roleId = in.readInt();
                cmd.positive = in.readBoolean();
                cmd.entryName = in.readUTF();
                break;
            case 13: // enemy stat
                cmd.targetIndex = in.readByte();
                cmd.attrType = in.readByte();
                cmd.delta = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 15: // revive an enemy
                cmd.targetIndex = in.readByte();
                break;
            case 16: // enemy status
                cmd.applyToAll = in.readBoolean();
                cmd.targetIndex = in.readByte();
                cmd.effectId = in.readInt();
                cmd.positive = in.readBoolean();
                break;
            case 17: // restore the party
                cmd.applyToAll = in.readBoolean();
                cmd.roleId = in.readInt();
                break;
            case 18: // restore enemies
                cmd.applyToAll = in.readBoolean();
                cmd.targetIndex = in.readByte();
                break;
            case 19: // replace a party member
                cmd.roleId = in.readInt();
                cmd.newRoleId = in.readInt();
                break;
            case 20: // sprite animation; y is measured from the top of the battle band
                cmd.spriteName = in.readUTF();
                cmd.spriteX = in.readShort();
                cmd.spriteY = in.readShort();
                cmd.posX = in.readShort();
                // posY is moved down by Rng.baseY here. posX is kept as read.
                cmd.posY = in.readShort() + Rng.baseY;
                int k = in.readByte();
                // A count <= 0 leaves frameSequence null.
                if(k > 0)
                {
                    cmd.frameSequence = new int[k];
                    for(int i = 0; i < k; i++)
                        cmd.frameSequence[i] = in.readShort();

                }
                cmd.frameCount = in.readShort();
                cmd.looping = in.readBoolean();
                cmd.frameDelay = in.readShort();
                break;
            case 21: // screen shake
                cmd.moveStep = in.readShort();
                cmd.stepDelay = in.readShort();
                cmd.stepCount = in.readShort();
                break;
            case 22: // forced action
                cmd.targetMode = in.readByte();
                cmd.roleId = in.readInt();
                cmd.targetIndex = in.readByte();
                cmd.newState = in.readByte();
                cmd.fixedIndex = in.readByte();
                cmd.itemId = in.readInt();
                cmd.runDirectly = in.readBoolean();
                break;
            // 0 end battle, 14, 23 lock and 24 unlock input carry no fields
        }
        return cmd;
    }

    /**
     * Opens /text/team and reads up to the given team's record, right after its id; null if the
     * file or the team is missing.
     */
    private DataInputStream openTeam(int team)
    {
        // The file is read from its start on every call.
        InputStream inputstream;
        if((inputstream = getClass().getResourceAsStream("/text/team")) == null)
            return null;
        DataInputStream in = new DataInputStream(inputstream);
        try
        {
            int n = in.readShort();
            for(int i = 0; i < n; i++)
            {
                // The matching stream is returned open, just past the id, and the caller must
                // close it.
                if(in.readInt() == team)
                    return in;
                // Teams have no length, so each earlier team is parsed in full, building its
                // Triggers and EventCommands, and the result is dropped.
                skipSpec(in);
                readTriggers(in, new Vector());
            }

        }
        catch(IOException ioexception)
        {
            System.err.println("team read err!!");
            ioexception.printStackTrace();
        }
        // Reached when the id is absent or a read fails. The stream is closed here.
        close(in);
        return null;
    }

    private static void skipSpec(DataInputStream in)
        throws IOException
    {
        // A count byte, then 8 bytes per member, matching loadTeamSpec's int and two shorts.
        int count = in.readByte();
        for(int i = 0; i < count; i++)
        {
            in.readInt();
            in.readInt();
        }

        in.readUTF();
        in.readUTF();
        in.readBoolean();
    }

    private static void close(DataInputStream in)
    {
        try
        {
            in.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }
}
