package com.zoho.db.scanner;

import java.util.Objects;

class ScanRegister implements Comparable<ScanRegister> {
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
        return 1;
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
