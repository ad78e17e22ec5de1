package galsatia.pgs.com.galsatia.features.notifications.events.readstate

/*
    ReadStateEventsHolder is an empty marker event; it carries no data.
   */
class ReadStateEventsHolder
