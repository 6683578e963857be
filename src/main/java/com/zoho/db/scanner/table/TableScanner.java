package com.zoho.db.scanner.table;

import com.zoho.database.model.Table;
import com.zoho.db.scanner.Scanner;

public interface TableScanner extends Scanner<Table> {
}
