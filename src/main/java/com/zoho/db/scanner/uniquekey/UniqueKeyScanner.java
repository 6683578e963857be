package com.zoho.db.scanner.uniquekey;

import com.zoho.database.model.UniqueKey;
import com.zoho.db.scanner.Scanner;

public interface UniqueKeyScanner extends Scanner<UniqueKey> {
}
