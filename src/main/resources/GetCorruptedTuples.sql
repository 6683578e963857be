-- get_corrupted_data(table, primary key columns): a row for each row of the table that can't be read whole,
-- with its ctid, its primary key values (NULL when they can't be read either) and the error it raised.
CREATE OR REPLACE FUNCTION get_corrupted_data(regclass, text[])
RETURNS TABLE (row_ctid tid, pk_values text[], error_message text) AS $$
DECLARE
	row_text text;
	pk_list text;
BEGIN
	SELECT coalesce(string_agg(column_name || '::text', ', '), '') INTO pk_list FROM unnest($2) AS column_name;
	FOR row_ctid IN EXECUTE format('SELECT ctid FROM %s', $1) LOOP
		BEGIN
			EXECUTE format('SELECT t::text FROM %s t WHERE ctid = $1', $1) INTO row_text USING row_ctid;
		EXCEPTION WHEN OTHERS THEN
			error_message := SQLERRM;
			BEGIN
				EXECUTE format('SELECT ARRAY[%s]::text[] FROM %s WHERE ctid = $1', pk_list, $1) INTO pk_values USING row_ctid;
			EXCEPTION WHEN OTHERS THEN
				pk_values := NULL;
			END;
			RETURN NEXT;
		END;
	END LOOP;
END;
$$ LANGUAGE plpgsql;
