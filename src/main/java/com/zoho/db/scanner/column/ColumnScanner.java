package com.zoho.db.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.Scanner;

public interface ColumnScanner extends Scanner<Column> {
}
