package org.dorrono.replication.exp;

/**
 * With this class obj you can call methods to configure
 * Exports
 */
public class ExportProcessor
{
    /**
     * The default limit is 250000, noted as 250KB.
     */
    private int messageSizeLimit = 250000; //set the default msg size limit: 250KB
    /**
     * This field is public, so it can also be changed without the setter.
     */
    public int timeToLive = 1000000; // default time to live for messages
    /**
     * Stays 0 until setClientID is called. topicName stays null until it is set.
     */
    private int clientID = 0;
    private String topicName = null;

    public int getMessageSizeLimit()
    {
        return messageSizeLimit;
    }

    public void setMessageSizeLimit(int messageSizeLimit)
    {
        this.messageSizeLimit = messageSizeLimit;
    }

    public int getTimeToLive()
    {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive)
    {
        this.timeToLive = timeToLive;
    }

    public int getClientID()
    {
        return clientID;
    }

    /**
     * Set for what client you want to generate replication messages for
     *
     * @param clientID
     */
    public void setClientID(int clientID)
    {
        this.clientID = clientID;
    }

    public String getTopicName()
    {
        return topicName;
    }

    /**
     * Set the topic name
     *
     * @param topicName
     */
    public void setTopicName(String topicName)
    {
        this.topicName = topicName;
    }
}
