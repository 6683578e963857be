package com.zoho.db.scanner.column;

import com.zoho.database.model.Column;
import com.zoho.db.scanner.DataHandler;

public interface ColumnHandler extends DataHandler<Column> {
}
