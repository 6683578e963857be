package com.zoho.db.scanner.primarykey;

import com.zoho.database.model.PrimaryKey;
import com.zoho.db.scanner.Scanner;

public interface PrimaryKeyScanner extends Scanner<PrimaryKey> {
}
