package com.zoho.db.scanner.foreignkey;

import com.zoho.database.model.ForeignKey;
import com.zoho.db.scanner.Scanner;

public interface ForeignKeyScanner extends Scanner<ForeignKey> {
}
