package ir.selnerio.soalatpnuapp.fragments;

/**
 * One support ticket as listed by SupportFragment and shown by TicketAdapter. reply holds the
 * server's text, "null" when there is no answer yet.
 */
public class Ticket {
    String title;
    String date;
    String text;
    /**
     * Compared as the string "null", not as a null reference, to tell an unanswered ticket.
     */
    String reply;

    public Ticket(String title, String date, String text, String reply) {
        this.title = title;
        this.date = date;
        this.text = text;
        this.reply = reply;
    }
}
