/*
 * Plain data holder for one stored message row: an id, title and content text, a timestamp,
 * ctrlText, ctrlType and ctrlParam values, a read flag and an owner uid. The DAO fills every field
 * through the full constructor when reading and reads them back through the getters when binding,
 * and read is the only field with a setter.
 */
package cn.elvetro.manga.md.db.sys_msg;

import java.util.Date;

public class SystemMessage
{
    /**
     * A primitive int is never null, and the empty constructor leaves it at 0.
     */
    private int id;
    private String title;
    private String content;
    private Date time;
    private String ctrlText;
    private Integer ctrlType;
    private String ctrlParam;
    /**
     * Boxed Boolean, so null is a third state besides true and false, and the DAO stores it as SQL
     * NULL.
     */
    private Boolean read;
    private Integer uid;

    public SystemMessage() {
    }

    public SystemMessage(int id, String title, String content, Date time, String ctrlText, Integer ctrlType, String ctrlParam, Boolean read, Integer uid)
    {
        this.id = id;
        this.title = title;
        this.content = content;
        this.time = time;
        this.ctrlText = ctrlText;
        this.ctrlType = ctrlType;
        this.ctrlParam = ctrlParam;
        this.read = read;
        this.uid = uid;
    }

    public int getId()
    {
        return this.id;
    }

    public void setRead(Boolean isRead)
    {
        read = isRead;
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public Date getTime() {
        return this.time;
    }

    public String getCtrlText() {
        return this.ctrlText;
    }

    public Integer getCtrlType() {
        return this.ctrlType;
    }

    public String getCtrlParam() {
        return this.ctrlParam;
    }

    public Boolean getRead() {
        return this.read;
    }

    public Integer getUid() {
        return this.uid;
    }
}
