/*
 * Pairs a scanner with a priority so that registrations can be sorted. Entries with equal priority
 * keep their creation order through a global counter.
 */
package com.zoho.db.scanner;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

class ScanRegister implements Comparable<ScanRegister> {
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * AtomicLong gives each instance a distinct number, even when instances are created from
     * several threads.
     */
    private final long sequence = SEQUENCE.getAndIncrement();
    int priority;
    Scanner<?> scanner;

    public ScanRegister(int priority, Scanner<?> scanner){
        this.priority = priority;
        this.scanner = scanner;
    }

    public int priority(){
        return priority;
    }

    @Override
    public int compareTo(ScanRegister scanRegister) {
        if(this == scanRegister){
            return 0;
        }
        int byPriority = Integer.compare(priority, scanRegister.priority);
        return byPriority != 0 ? byPriority : Long.compare(sequence, scanRegister.sequence);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScanRegister that = (ScanRegister) o;
        return priority == that.priority && Objects.equals(scanner, that.scanner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(priority, scanner);
    }
}
