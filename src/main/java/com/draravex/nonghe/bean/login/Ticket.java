package com.draravex.nonghe.bean.login;

/**
 * Answer of the verify-code request: the ticket that goes with the SMS code.
 */
public class Ticket {
    private String tickit;

    public String getTickit() {
        return tickit;
    }

    public void setTickit(String tickit) {
        this.tickit = tickit;
    }
}
