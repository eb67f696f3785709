-- Schema and sample rows for JDBCDataSet.main and the tests; loading it again resets the rows.
CREATE DATABASE IF NOT EXISTS data_mining2;
USE data_mining2;

CREATE TABLE IF NOT EXISTS iris (
	sepal_length DOUBLE,
	sepal_width DOUBLE,
	petal_length DOUBLE,
	petal_width DOUBLE,
	type VARCHAR(32)
);
DELETE FROM iris;
INSERT INTO iris VALUES
	(5.1, 3.5, 1.4, 0.2, 'Iris-setosa'),
	(4.9, 3.0, 1.4, 0.2, 'Iris-setosa'),
	(4.7, 3.2, 1.3, 0.2, 'Iris-setosa'),
	(7.0, 3.2, 4.7, 1.4, 'Iris-versicolor'),
	(6.4, 3.2, 4.5, 1.5, 'Iris-versicolor'),
	(6.9, 3.1, 4.9, 1.5, 'Iris-versicolor'),
	(6.3, 3.3, 6.0, 2.5, 'Iris-virginica'),
	(5.8, 2.7, 5.1, 1.9, 'Iris-virginica'),
	(7.1, 3.0, 5.9, 2.1, 'Iris-virginica');

-- the user that mysql-conf.xml names, over the socket and over TCP
CREATE USER IF NOT EXISTS 'zml'@'localhost' IDENTIFIED BY 'zml';
CREATE USER IF NOT EXISTS 'zml'@'127.0.0.1' IDENTIFIED BY 'zml';
GRANT ALL PRIVILEGES ON data_mining2.* TO 'zml'@'localhost';
GRANT ALL PRIVILEGES ON data_mining2.* TO 'zml'@'127.0.0.1';
