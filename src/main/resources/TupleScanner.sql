-- tuple_scanner(table): reads every row of the table whole, every column's value;
-- returns NULL when all rows read, else the message of the error that a row raised.
CREATE OR REPLACE FUNCTION tuple_scanner(regclass) RETURNS text AS $$
DECLARE
	row_text text;
BEGIN
	FOR row_text IN EXECUTE format('SELECT t::text FROM %s t', $1) LOOP
	END LOOP;
	RETURN NULL;
EXCEPTION WHEN OTHERS THEN
	RETURN SQLERRM;
END;
$$ LANGUAGE plpgsql;
